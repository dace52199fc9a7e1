/*
 * Stand-in for the kd.bos platform: how one source bill of a push went, with its selected rows;
 * it failed when it has a fail message.
 */
package kd.bos.entity.botp.runtime;

import java.util.List;

public class SourceBillReport {
    private final String billNo;
    private final String failMessage;
    private final List<SourceRowReport> linkEntityRowReports;

    public SourceBillReport(String billNo, String failMessage, List<SourceRowReport> linkEntityRowReports) {
        this.billNo = billNo;
        this.failMessage = failMessage;
        this.linkEntityRowReports = linkEntityRowReports;
    }

    public boolean isSuccess() {
        return failMessage == null;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public List<SourceRowReport> getLinkEntityRowReports() {
        return linkEntityRowReports;
    }

    @Override
    public String toString() {
        return billNo + ": " + failMessage;
    }
}
