/*
 * Holds a case's name and its steps in the order they were added. addStep builds each TestStep
 * from one row's cells and appends it, and getTestSteps returns the live list itself.
 */
package com.garrerel.gobqa.api;

import java.util.ArrayList;
import java.util.List;

public class TestCase {

    private final String name;
    private final List<TestStep> testSteps = new ArrayList<>();

    public TestCase(String name) {
        this.name = name;
    }

    public List<TestStep> getTestSteps() {
        return testSteps;
    }

    public String getName() {
        return name;
    }

    public TestStep addStep(String execute, String browser, String keyword, String object, String objectType, String value, String comentario) {
        TestStep testStep = new TestStep(execute, browser, keyword, object, objectType, value, comentario);
        testSteps.add(testStep);
        return testStep;
    }
}
