/*
 * Plain holder for a line number and direction, a start and end label range, and a message.
 */
package com.belmedor.busassistant.info;

public class RaoXing {
    public String lineNo;
    public Integer startLabelNo;
    public Integer endLabelNo;
    public Integer isUpDown;
    public String message;
}
