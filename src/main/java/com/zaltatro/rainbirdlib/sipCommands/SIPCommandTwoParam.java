/*
 * Request carrying two parameters, appended after the command code as four and then two uppercase
 * hex digits. parameterOne 1 and parameterTwo 3 after the default "02" give "02000103"; the
 * setters store values unchanged.
 */
package com.zaltatro.rainbirdlib.sipCommands;

public class SIPCommandTwoParam extends SIPCommand
{
    private int parameterTwo = 0;
    private int parameterOne = 0;

    public SIPCommandTwoParam()
    {
        super();
    }

    @Override
    protected String getCommandString()
    {
        return super.getCommandString() + String.format("%04X", getParameterOne()) + String.format("%02X", getParameterTwo());
    }

    public int getParameterOne()
    {
        return parameterOne;
    }

    public int getParameterTwo()
    {
        return parameterTwo;
    }

    public void setParameterOne(int parameterOne)
    {
        this.parameterOne = parameterOne;
    }

    public void setParameterTwo(int parameterTwo)
    {
        this.parameterTwo = parameterTwo;
    }
}
