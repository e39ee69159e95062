/*
 * Extends AbstractInterpreter with pass-through constructors and a checkVersion returning false
 * for every match string.
 */
package com.lorrovia.install.scripting;

public class NativeImpl extends AbstractInterpreter implements Interpreter
{
    NativeImpl()
    {
        super();
    }

    NativeImpl(String cmd)
    {
        super(cmd);
    }

    @Override
    public boolean checkVersion(String match)
    {
        return false;
    }
}
