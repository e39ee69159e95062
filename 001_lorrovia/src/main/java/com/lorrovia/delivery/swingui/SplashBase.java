package com.lorrovia.delivery.swingui;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Generate the splash screen image.
 */
public class SplashBase implements UX
{
    private BufferedImage bi;
    private Graphics2D g;

    /**
     * Built once when the class loads, so the second year is the current year at load time; for
     * example, a load in 2024 gives "2015, 2024".
     */
    private final static String COPYRIGHT = " \u00a9 Copyright 2015, " + Calendar.getInstance().get(Calendar.YEAR) + ". Example Software. All rights reserved.";
    private String Product_Name = "Product Name";
    private String Version_Number = "Development";
    private String Vender_Name = "";

    private final static String COMPANY_ICON_FILE = "com/lorrovia/resources/Logo-with-Trademarks.png";
    private final static String ICON_OVERLAY_FILE = "com/lorrovia/resources/Icon-Splash-Overlay.png";

    private final static int LOGO_X = 70;
    private final static int LOGO_Y = 70;

    /**
     * Create a new splash screen instance for the specified product.
     *
     * @param versionNumber product's version number String expected
     * @param prodName product's marketing name String expected
     * @param venderName optional vendor name String
     */
    public SplashBase(String versionNumber, String prodName, String venderName)
    {
        // A null argument keeps the default; a null vendor becomes an empty string.
        Version_Number = (versionNumber !=null) ? versionNumber
                : Version_Number;
        Product_Name = (prodName !=null) ? prodName : Product_Name;
        Vender_Name = (venderName !=null) ? venderName : "";
        // "%.45s" keeps at most the first 45 characters, so a 50-character version shows only its
        // first 45. The product name is not cut here; it wraps in the label instead.
        Version_Number = String.format("%.45s", Version_Number);
        Vender_Name = String.format("%.45s", Vender_Name);

        // save the headless property
        String headless = System.getProperty("java.awt.headless");
        // set the headless property to true
        System.setProperty("java.awt.headless", "true");

        // The ARGB image is the size of UX.SPLASH_SCREEN_SIZE and is filled with the background
        // colour before any artwork is drawn.
        bi = new BufferedImage(UX.SPLASH_SCREEN_SIZE.width,
                UX.SPLASH_SCREEN_SIZE.height, BufferedImage.TYPE_INT_ARGB);
        g = bi.createGraphics();
        g.setColor(BACKGROUND_COLOUR);
        g.fillRect(0, 0, UX.SPLASH_SCREEN_SIZE.width,
                UX.SPLASH_SCREEN_SIZE.height);
        g.setComposite(AlphaComposite.Clear);
        g.setPaintMode();

        // Runs while java.awt.headless is forced to true; the earlier value, or "false" if there
        // was none, is put back afterwards.
        drawStatic();

        // restore headless property
        System.setProperty("java.awt.headless", (headless == null) ? "false" : headless);
    }

    /**
     * Draw static artwork for splash screen
     */
    protected void drawStatic()
    {
        Font font;
        int x = LOGO_X;
        int y = LOGO_Y;
        FontMetrics fm;
        Dimension size = UX.SPLASH_SCREEN_SIZE;

        /*
         * Draw Company Icon
         */
        Image companyIcon = getImageIcon(COMPANY_ICON_FILE, null).getImage();
        // getImageIcon returns null for a missing resource, so both image files must be on the
        // class path.
        g.drawImage(companyIcon, x, y, null);

        /*
         * Draw Product Icon Overlay
         */
        ImageIcon imageIcon = getImageIcon(ICON_OVERLAY_FILE, null);
        // Right-aligned 20 px from the right edge and centred vertically, but never above y=25. A
        // height of 300 with a 100 px icon gives 100; with a 300 px icon it gives 25.
        g.drawImage(imageIcon.getImage(), size.width - 20
                - imageIcon.getIconWidth(),
                Math.max(25, size.height / 2 - imageIcon.getIconHeight() / 2),
                null);

        // Draw Vendor Name
        g.setPaint(CATEGORY_COLOUR);
        font = new Font("Arial", Font.PLAIN, 22);
        g.setFont(font);
        fm = g.getFontMetrics();
        // Vendor baseline is the logo top (70) plus the logo height plus one 22-point line.
        y += companyIcon.getHeight(null) + fm.getHeight();
        g.drawString(Vender_Name, x, y);

        /*
         * Create a JLabel which can determine the height and draw the product
         * name at the height. Create a temporary graphics to allow us to draw
         * the JLabel in an image which will be overlaid on the main image
         */
        // if the text is too long it will extend to width of the JLabel and
        // create a second line, left aligned.
        JLabel tj = new JLabel("<html>" + Product_Name + "</html>");
        font = new Font("Arial", Font.PLAIN, 40);
        tj.setFont(font);
        fm = tj.getFontMetrics(tj.getFont());
        // The label is two 40-point lines tall, so a long name wraps once and any text past a
        // second line is clipped.
        tj.setSize(new Dimension(UX.SPLASH_SCREEN_SIZE.width - LOGO_X,
                fm.getHeight() * 2));
        tj.setVerticalAlignment(SwingConstants.TOP);
        tj.setHorizontalAlignment(SwingConstants.LEFT);
        // This local hides the field; the label is painted here and then copied onto the field's
        // image.
        BufferedImage bi = new BufferedImage(UX.SPLASH_SCREEN_SIZE.width
                - LOGO_X, fm.getHeight() * 2, BufferedImage.TYPE_INT_ARGB);
        Graphics tempG = bi.createGraphics();
        // The label is painted straight onto the temporary graphics without being shown.
        tj.paint(tempG);

        // Overlay the product name on main image.
        g.drawImage(bi, x, y, null);

        // Draw Version Number Below Product Name
        if (fm.stringWidth(Product_Name) > tj.getWidth())
        {
            // fm still holds the 40-point metrics here; a name wider than the label took two
            // lines.
            y += tj.getHeight();
        }
        else
        {
            y += fm.getHeight();
        }
        g.setPaint(CATEGORY_COLOUR);
        font = new Font("Arial", Font.PLAIN, 22);
        g.setFont(font);
        fm = g.getFontMetrics();
        // The version baseline sits one 22-point line below the product name.
        y += fm.getHeight();
        g.drawString(Version_Number, x, y);

        // Draw Copyright
        g.setPaint(COPYRIGHT_COLOUR);
        font = new Font("Arial", Font.PLAIN, 9);
        g.setFont(font);
        // Always 50 px above the bottom edge, however far down the text above reached.
        g.drawString(COPYRIGHT, x, size.height - 50);
    }

    /**
     * Return the splash screen as a BufferedImage
     *
     * @return resulting image as BufferedImage
     */
    public BufferedImage getBufferedImage()
    {
        return bi;
    }

    /**
     * Get an image to use for the control
     *
     * @param path the resource to be retrieved
     * @param description associated with icon
     * @return ImageIcon that has been loaded, or null if the resource is missing
     */
    private static ImageIcon getImageIcon(String path, String description)
    {
        // The path is resolved from the class path root, so it has no leading slash.
        URL imgURL = SplashBase.class.getClassLoader().getResource(path);

        if (imgURL == null)
        {
            return null;
        }
        else
        {
            return new ImageIcon(imgURL, description);
        }
    }

    /**
     * Entry point to allow splash screen generation standalone.
     *
     * @param args array of String input arguments; length is 4:
     *   version number, product name, vendor name, output file
     */
    public static void main(String[] args)
    {
        // Exactly four arguments are required; any other count exits with status 1.
        if (args.length != 4)
        {
            System.err.println("Usage: version installPkgMarketingName vendor outputFile");
            System.exit(1);
        }
        try
        {
            SplashBase splashScreen = new SplashBase(args[0], args[1], args[2]);
            File file = new File(args[3]);
            // Always written as GIF, whatever extension the output file has.
            ImageIO.write(splashScreen.getBufferedImage(), "gif", file);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure while building or writing the image exits with status 2.
            System.exit(2);
        }
        System.exit(0);
    }
}
