/*
 * Receives start, stop and close events from a SimpleImageUI.
 */
package cytafen.ui;

public interface SimpleUIListener {
    public void uiClosed();
    public void uiStarted();
    public void uiStopped();
}
