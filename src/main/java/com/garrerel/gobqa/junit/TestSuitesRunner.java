/*
 * Turns one suite file into a JUnit 5 dynamic container holding one test per test case, with the
 * file supplied by a subclass. The static parseFile is also reused by the multi-suite runner.
 * Suites are loaded when the factory runs, while each case runs only when its dynamic test
 * executes.
 */
package com.garrerel.gobqa.junit;

import com.garrerel.gobqa.api.SuiteLoader;
import com.garrerel.gobqa.api.SuiteRunner;
import com.garrerel.gobqa.api.TestSuite;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DynamicContainer;
import org.junit.jupiter.api.DynamicNode;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

public abstract class TestSuitesRunner {

  private final SuiteRunner suiteRunner = new SuiteRunner();

  static void parseFile(SuiteRunner suiteRunner, List<DynamicNode> result, File file) {
    try {
      SuiteLoader loader = new SuiteLoader(file);
      TestSuite suite = loader.load();
      List<DynamicNode> tests = new ArrayList<>();
      suite.getTestCases().forEach(testCase -> {
        // Suite "Login" with case "valid" gives the display name "Login:valid".
        String name = String.format("%s:%s", suite.getName(), testCase.getName());
        // The lambda defers runTestCase until JUnit executes this test.
        DynamicTest test = DynamicTest.dynamicTest(name, () -> suiteRunner.runTestCase(suite, testCase));
        tests.add(test);
      });
      result.add(DynamicContainer.dynamicContainer(suite.getName(), tests));

    } catch (IOException e) {
      // A load failure throws from the factory via Assertions.fail, so no container is added for
      // this file.
      Assertions.fail(e);
    }
  }

  @TestFactory
  public Iterable<DynamicNode> testCase() {
    List<DynamicNode> result = new ArrayList<>();
    File file = this.getSuiteFile();
    parseFile(suiteRunner, result, file);
    return result;
  }

  @AfterAll
  public static void stopBrowser() throws InterruptedException {
    SuiteLoader.StopService();
  }

  protected abstract File getSuiteFile();
}
