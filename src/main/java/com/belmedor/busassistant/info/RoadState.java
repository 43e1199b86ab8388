/*
 * Plain holder that pairs a label number, kept as text, with an integer speed.
 */
package com.belmedor.busassistant.info;

public class RoadState {
    public String labelNo;
    public int speed;
}
