/*
 * Holds a set of string settings (three defaulting to "5", one from a language constant, and one
 * numeric-looking string defaulting to "0") plus an encoding object, each read and written through
 * plain getters and setters.
 */
package com.baidu.tts.m;

public class d<T> extends com.baidu.tts.n.a<T> {

  private String a = "5";

  private String b_3 = "5";

  private String c_2 = "5";

  private String d_3 = com.baidu.tts.f.h.ZH
      .a();

  private com.baidu.tts.f.d e = com.baidu.tts.f.d.UTF8;

  private String f = "0";

  public String w() {
    return e.a();
  }

  public String x() {
    return e.b();
  }

  public void a(com.baidu.tts.f.d e) {
    this.e = e;
  }

  public String y() {
    return d_3;
  }

  public void n(String value) {
    this.d_3 = value;
  }

  public void o(String value) {
    this.f = value;
  }

  public String z() {
    return f;
  }

  /**
   * Parses f as a long. Any value Long.parseLong rejects, such as "abc" or null, is caught and
   * yields 0, so the default "0" and bad input give the same result.
   */
  public long A() {
    long id = 0;
    try {
      id = Long.parseLong(f);
    } catch (Exception e) {
      // not a number: fall back to 0
    }
    return id;
  }

  public String B() {
    return a;
  }

  public void p(String value) {
    this.a = value;
  }

  public String C() {
    return b_3;
  }

  public void q(String value) {
    this.b_3 = value;
  }

  public String D() {
    return c_2;
  }

  public void r(String value) {
    this.c_2 = value;
  }
}
