/*
 * Runnable that sets the session's "*update_status" to "start" and "*update_amount" to "0", then
 * opens the screen for its command. Failures are reported through WidgetLayout, with non-script
 * exceptions wrapped as ScriptError code 3. The finally block always sets the status to "end".
 */
package com.jalnenix.egeng.ui;

final class StatusUpdater implements Runnable {
    private final FormData session;
    private final String command;

    StatusUpdater(FormData formData, String cmd) {
        session = formData;
        command = cmd;
    }

    public final void run() {
        session.setVariable("*update_status", "start");
        session.setVariable("*update_amount", "0");

        try {
            ScriptError.openScreen(command, null);
        }
        catch (ScriptError error) {
            WidgetLayout.reportError(error);
        }
        catch (Exception other) {
            WidgetLayout.reportError(new ScriptError(3, other));
        }
        finally {
            session.setVariable("*update_status", "end");
        }
    }
}
