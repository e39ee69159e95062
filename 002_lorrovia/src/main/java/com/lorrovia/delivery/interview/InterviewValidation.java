/*
 * Represents an interview validation step: act does nothing and mustValidate always returns true,
 * so the real work happens in validate. validate passes the stored directory, script and prefix to
 * the context's answer check and, on failure, copies the collected messages into the caller's
 * buffer.
 */
package com.lorrovia.delivery.interview;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents the validation of a script or set of answers.
 */
public class InterviewValidation extends InterviewNode
{
    public static final String REVISION_ID = "$Id: InterviewValidation.java,v 1.6 2006/04/12 17:16:11 devuser Exp $";
    public static final String REVISION_TAG =
        "$Name: delivery_1_4_14 $";

    private String dir;
    private String prefix;
    private String validateScript;

    public InterviewValidation(int condition, String validateScript, String dir, String prefix)
    {
        super(condition);
        this.dir            = dir;
        this.prefix         = prefix;
        this.validateScript = validateScript;
    }

    public void act(InterviewContext context)
    {
    }

    public boolean mustValidate()
    {
        return true;
    }

    public void print()
    {
        System.out.print("Validate ");
        System.out.print("check " + condition);
        System.out.print(", dir=" + this.dir);
        System.out.print(", script=" + this.validateScript);
        System.out.println(", prefix=" + this.prefix);
    }

    /**
     * On success the buffer is left untouched. On failure each collected item is cast to String
     * and appended on its own line, so two messages a and b give "a\nb\n".
     */
    public boolean validate(InterviewContext context, StringBuffer message)
    {
        List out = new ArrayList();
        if (context.checkAnswers(this.dir, this.validateScript, this.prefix, out) == true)
        {
            return true;
        }
        Iterator i = out.iterator();
        while (i.hasNext())
        {
            String s = (String) i.next();
            message.append(s);
            message.append('\n');
        }
        return false;
    }
}
