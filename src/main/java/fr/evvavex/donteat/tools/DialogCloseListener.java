/*
 * Callbacks an owner implements to learn a dialog was dismissed or cancelled.
 */
package fr.evvavex.donteat.tools;

public interface DialogCloseListener {
    void OnDialogDismiss();
    void OnDialogCancel();
}
