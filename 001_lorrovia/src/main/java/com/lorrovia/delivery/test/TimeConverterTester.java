/*
 * Parses each sample timestamp string with InstanceInfo.timestampOf and prints the input beside
 * the resulting Date, reformatted with one fixed pattern. The output is bracketed by start and end
 * stamps from TextUtil, so the loop's run time can be read off.
 */
package com.lorrovia.delivery.test;

import com.lorrovia.delivery.select.xmlimpl.InstanceInfo;
import com.lorrovia.delivery.util.TextUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeConverterTester {
	/**
	 * Milliseconds and zone appear in the output, so lost or shifted fields are visible; with no
	 * zone set, dates print in the JVM's default zone.
	 */
	static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy.MM.dd HH.mm.ss.SSS z");
	/**
	 * The first entry has no milliseconds or zone, and the second is the same moment with both, so
	 * the two parse paths can be compared.
	 */
	static final String[] inStamps = new String[] {
			"2006.10.05 11.48.49",
			"2006.10.05 11.48.49.256 UTC",
			"2008.01.09 17.53.58.986 UTC",
			"2008.11.27 20.23.50.112 UTC",
			"2008.11.25 20.25.46.104 UTC",
			"2008.11.25 20.10.11.105 UTC",
			"2008.11.19 22.44.04.105 UTC",
			"2008.10.24 22.52.30.104 UTC",
			"2008.09.19 23.45.14.105 UTC",
			"2008.08.24 01.47.06.103 UTC",
			"2008.07.27 19.13.45.109 UTC",
			"2008.07.02 19.47.32.270 UTC",
			"2008.05.31 07.29.51.109 UTC",
			"2008.04.19 06.23.26.105 UTC",
			"2008.04.13 03.36.39.129 UTC",
			"2008.02.03 22.08.16.108 UTC",
			"2008.12.03 22.49.04.106 UTC",
			"2008.01.16 14.19.12.396 UTC",
			"2008.05.30 10.03.31.123 UTC",
			"2008.06.30 17.45.46.101 UTC",
			"2008.07.21 10.06.35.100 UTC",
			"2008.08.21 13.40.31.114 UTC",
			"2008.09.16 18.11.20.100 UTC",
			"2008.10.23 11.57.36.096 UTC",
			"2008.11.12 14.04.33.261 UTC",
			"2008.12.09 18.00.52.103 UTC",
			"2008.05.30 19.11.15.289 UTC",
			"2008.05.31 03.48.06.075 UTC",
			"2008.07.02 14.58.41.803 UTC",
			"2008.07.21 11.19.12.837 UTC",
			"2008.08.22 18.04.45.856 UTC",
			"2008.09.17 15.03.42.762 UTC",
			"2008.10.23 11.33.09.879 UTC",
			"2008.10.23 13.31.41.885 UTC",
			"2008.11.12 14.09.59.900 UTC",
			"2008.11.18 18.42.25.836 UTC",
			"2008.11.25 16.47.26.813 UTC",
			"2008.11.26 09.56.53.827 UTC",
			"2008.11.27 17.39.30.834 UTC",
			"2008.12.02 13.41.03.835 UTC",
			"2008.12.03 14.49.52.792 UTC",
			"2008.12.05 14.56.30.825 UTC",
			"2008.12.09 18.39.49.814 UTC"
	};

	public static void main(String[] args) {
		System.out.println("Start "+TextUtil.timeStamp());
		for (String t:inStamps) {
			Date d = InstanceInfo.timestampOf(t);
			String outStamp = dateFormat.format(d);
			// Each column is left-aligned and padded to 28 characters, so the arrows line up.
			System.out.println(String.format("%-28s => %-28s", t, outStamp));
		}
		System.out.println("End   "+TextUtil.timeStamp());
	}
}
