package zenririo.value;

/**
 * Carries a function's return value up through the expressions that stop on it.
 */
public class VReturn
{
    private Object value;

    public VReturn(Object value) {
        this.value = value;
    }

    /**
     * The carried value may be anything, even null; the VReturn itself is what stops enclosing
     * expressions.
     */
    public Object getValue() {
        return value;
    }
}
