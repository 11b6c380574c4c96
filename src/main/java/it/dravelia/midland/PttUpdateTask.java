/*
 * Keeps one update's four values in final fields so the update can be queued as a Runnable. run
 * hands them unchanged to PttWrapper.dispatchUpdate.
 */
package it.dravelia.midland;

/**
 * Carries one engine update to the wrapper's handler thread.
 */
final class PttUpdateTask implements Runnable {

    private final PttWrapper wrapper;
    private final int command;
    private final int param1;
    private final int param2;
    private final String param3;

    PttUpdateTask(PttWrapper wrapper, int command, int param1, int param2, String param3) {
        this.wrapper = wrapper;
        this.command = command;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
    }

    @Override
    public void run() {
        wrapper.dispatchUpdate(command, param1, param2, param3);
    }
}
