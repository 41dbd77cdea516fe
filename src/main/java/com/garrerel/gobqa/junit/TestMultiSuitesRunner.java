/*
 * Builds a JUnit 5 dynamic test tree from several suite files, passing each file with one shared
 * SuiteRunner to TestSuitesRunner.parseFile; SuiteLoader.StopService runs once after all tests.
 */
package com.garrerel.gobqa.junit;

import com.garrerel.gobqa.api.SuiteLoader;
import com.garrerel.gobqa.api.SuiteRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.DynamicNode;
import org.junit.jupiter.api.TestFactory;

public class TestMultiSuitesRunner {
	private final SuiteRunner suiteRunner = new SuiteRunner();

	@TestFactory
	public Iterable<DynamicNode> loadTestSuites() {
		List<DynamicNode> result = new ArrayList<>();
		this.getSuiteFiles().forEach(file -> {
			TestSuitesRunner.parseFile(suiteRunner, result, file);
		});
		return result;
	}

	@AfterAll
	public static void stopBrowser() throws InterruptedException {
		SuiteLoader.StopService();
	}

	protected Iterable<File> getSuiteFiles() {
		// Paths are colon-separated, so "a.yml:b.yml" yields two files; if the variable is unset,
		// getenv returns null and split throws NullPointerException.
		String suites = System.getenv("gobqa.suites");
		List<File> result = new ArrayList<>();
		for (String file : suites.split(":")) {
			result.add(new File(file));
		}
		return result;
	}
}
