/*
 * Callback run on each target; Engine uses one to collect neighbouring room ids.
 */
package cytafen;

public interface Visitor {
	public Object visit(Object target);
}
