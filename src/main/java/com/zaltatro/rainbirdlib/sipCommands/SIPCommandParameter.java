/*
 * Request carrying one parameter byte, appended as two uppercase hex digits: parameter 10 after
 * the default "02" gives "020A"; larger values are capped at 255.
 */
package com.zaltatro.rainbirdlib.sipCommands;

public class SIPCommandParameter extends SIPCommand
{
    private int parameter = 0;

    public SIPCommandParameter()
    {
        super();
    }

    @Override
    protected String getCommandString()
    {
        return super.getCommandString() + String.format("%02X", getParameter());
    }

    public int getParameter()
    {
        return parameter;
    }

    public void setParameter(int parameter)
    {
        this.parameter = parameter > 255 ? 255 : parameter;
    }
}
