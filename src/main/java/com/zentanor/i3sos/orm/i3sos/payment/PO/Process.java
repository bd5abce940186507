/*
 * Plain mutable data holder for one process record, with a getter and setter for each private
 * field and no checks, so int fields read 0 and String fields read null until set.
 */
package com.zentanor.i3sos.orm.i3sos.payment.PO;

public class Process {
    private int id;
    private String processName;
    private String processTypeName;
    /**
     * The type name and the type id are stored side by side, and nothing here keeps them in step,
     * so a caller that sets one must set the other itself.
     */
    private int processTypeId;
    private int fmtProcessId;
    private String processDesc;
    private int sequence_no;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getProcessTypeName() {
        return processTypeName;
    }

    public void setProcessTypeName(String processTypeName) {
        this.processTypeName = processTypeName;
    }

    public int getProcessTypeId() {
        return processTypeId;
    }

    public void setProcessTypeId(int processTypeId) {
        this.processTypeId = processTypeId;
    }

    public int getFmtProcessId() {
        return fmtProcessId;
    }

    public void setFmtProcessId(int fmtProcessId) {
        this.fmtProcessId = fmtProcessId;
    }

    public String getProcessDesc() {
        return processDesc;
    }

    public void setProcessDesc(String processDesc) {
        this.processDesc = processDesc;
    }

    /**
     * The accessor names keep the field's underscore, so the property is exposed as getSequence_no
     * and setSequence_no rather than a camel-case name.
     */
    public int getSequence_no() {
        return sequence_no;
    }

    public void setSequence_no(int sequence_no) {
        this.sequence_no = sequence_no;
    }
}
