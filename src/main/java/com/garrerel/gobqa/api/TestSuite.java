package com.garrerel.gobqa.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of cases in the order they were added, with the SuiteLoader that loaded them, which
 * runs their steps.
 */
public class TestSuite {

    private final String name;
    private final SuiteLoader loader;
    private final List<TestCase> testCases = new ArrayList<>();

    public TestSuite(String name, SuiteLoader loader) {
        this.name = name;
        this.loader = loader;
    }

    public List<TestCase> getTestCases() {
        return testCases;
    }

    public String getName() {
        return name;
    }

    public SuiteLoader getLoader() {
        return loader;
    }

    public TestCase addTestCase(String name) {
        TestCase testCase = new TestCase(name);
        testCases.add(testCase);
        return testCase;
    }
}
