/*
 * Stand-in for the kd.bos platform: one source entry row of a push, by its 1-based position.
 */
package kd.bos.entity.botp.runtime;

public class SourceRowReport {
    private final int entrySeq;

    public SourceRowReport(int entrySeq) {
        this.entrySeq = entrySeq;
    }

    public int getEntrySeq() {
        return entrySeq;
    }
}
