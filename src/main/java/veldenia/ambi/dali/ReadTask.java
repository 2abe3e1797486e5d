/*
 * Runnable that runs one step of the owning DaliProcessor's process().
 */
package veldenia.ambi.dali;

class ReadTask implements Runnable {
    final DaliProcessor owner;

    ReadTask(DaliProcessor owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.process();
    }
}
