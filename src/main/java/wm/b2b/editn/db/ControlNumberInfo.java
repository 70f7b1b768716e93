/*
 * Pairs a current control number with its cap, both set at construction and exposed through
 * getters.
 */
package wm.b2b.editn.db;

public class ControlNumberInfo
{
    protected int _current;
    protected int _cap;

    public ControlNumberInfo(int currentNumber, int cap)
    {
        _current = currentNumber;
        _cap = cap;
    }

    public int getCurrentControlNumber()
    {
        return _current;
    }

    public int getControlNumberCap()
    {
        return _cap;
    }
}
