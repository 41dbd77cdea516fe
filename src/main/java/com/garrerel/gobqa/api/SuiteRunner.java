package com.garrerel.gobqa.api;

public class SuiteRunner {
  public void runTestSuite(TestSuite testSuite) {
  }

  /**
   * Prints the case name to standard output and executes no steps.
   */
  public void runTestCase(TestCase testCase) {
      System.out.println("testCase = " + testCase.getName());
  }
}
