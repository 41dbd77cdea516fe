package com.garrerel.gobqa.api;

import com.garrerel.gobqa.impl.SuiteTrack;

import java.io.File;

public class SuiteRunner {
  /**
   * Runs every case in order, a failing one not stopping the later ones, then quits the shared
   * browser and ends with the first failure.
   */
  public void runTestSuite(TestSuite testSuite) throws Exception {
    Throwable first = null;
    for (TestCase testCase : testSuite.getTestCases()) {
      try {
        runTestCase(testSuite, testCase);
      } catch (Exception | AssertionError e) {
        if (first == null) first = e;
      }
    }
    SuiteLoader.StopService();
    if (first instanceof Exception) throw (Exception) first;
    if (first != null) throw (AssertionError) first;
  }

  /**
   * Runs the case's steps through the suite's loader: the first step carries the case name, which
   * opens its track. Then rebuilds the suite report. A case whose log is still .dif fails, as the
   * report counts it; a skipped case passes.
   */
  public void runTestCase(TestSuite testSuite, TestCase testCase) throws Exception {
    SuiteLoader loader = testSuite.getLoader();
    String name = testCase.getName();
    try {
      for (TestStep step : testCase.getTestSteps()) {
        loader.testLine(name, text(step.getExecute()), text(step.getBrowser()), text(step.getKeyword()),
            text(step.getObject()), text(step.getObjectType()), text(step.getValue()), text(step.getComentario()));
        name = "";
      }
    } finally {
      new SuiteTrack(testSuite.getName()).printReport();
    }
    if (!loader.skipTestCase && new File(loader.track.difName()).exists()) {
      throw new AssertionError("El caso '" + testCase.getName() + "' no termino con SUCCESS. Ver " + loader.track.difName());
    }
  }

  private static String text(String cell) {
    return cell == null ? "" : cell;
  }
}
