/*
 * Holds one spreadsheet row's cells after the case-name column: run flag, browser, keyword,
 * object, object type, value and comment, kept as given, with nulls for missing cells. The fields
 * are final, and SuiteRunner turns nulls into empty strings before calling SuiteLoader.testLine.
 */
package com.garrerel.gobqa.api;

public class TestStep {

  private final String execute;
  private final String browser;
  private final String keyword;
  private final String object;
  private final String objectType;
  private final String value;
  private final String comentario;

  public TestStep(String execute, String browser, String keyword, String object, String objectType, String value, String comentario) {
    this.execute = execute;
    this.browser = browser;
    this.keyword = keyword;
    this.object = object;
    this.objectType = objectType;
    this.value = value;
    this.comentario = comentario;
  }

  public String getExecute() {
    return execute;
  }

  public String getBrowser() {
    return browser;
  }

  public String getKeyword() {
    return keyword;
  }

  public String getObject() {
    return object;
  }

  public String getObjectType() {
    return objectType;
  }

  public String getValue() {
    return value;
  }

  public String getComentario() {
    return comentario;
  }
}
