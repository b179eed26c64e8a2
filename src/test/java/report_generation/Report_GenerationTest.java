/*
 * Tests the Report_Generation static API and the report_manager wrapper end to end. Most tests
 * build JSON results text with the suite and step helpers, write it into a temporary folder, pass
 * it to generateReport or main, then read the HTML back and check for expected text. Other tests
 * feed JMeter SampleResult objects into a Report_Generation constructor and then call the static
 * builders test_steps, test_scenario and test_suite. The constructed instance is discarded, so the
 * sample reaches the builders through static state, and the constructor must run before them.
 */
package report_generation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.threads.JMeterContext;
import org.apache.jmeter.threads.JMeterContextService;
import org.apache.jmeter.threads.ThreadGroup;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Report_GenerationTest {

	/**
	 * Gives each test its own fresh directory, so report and results files never leak between
	 * tests.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * newFile throws if the name already exists in the folder, so each call within one test uses a
	 * distinct file name.
	 */
	private String file(String name, String text) throws Exception {
		File f = dir.newFile(name);
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}

	/**
	 * Builds one suite holding a single scenario named after the suite plus " scenario". The steps
	 * text is spliced in raw, so callers pass comma-joined step objects, and names must not
	 * contain quotes because nothing is escaped.
	 */
	private static String suite(String name, String steps) {
		return "[{\"TestSuiteName\":\"" + name + "\",\"TestSuiteDescription\":\"d\",\"Category\":\"c\",\"Author\":\"a\","
				+ "\"Test_Scenario\":[{\"Scenario_Name\":\"" + name + " scenario\",\"Scenario_Description\":\"d\",\"Steps\":[" + steps + "]}]}]";
	}

	/**
	 * Gives every step the same body and message, so only status and details vary between steps.
	 */
	private static String step(String status, String details) {
		return "{\"Status\":\"" + status + "\",\"Details\":\"" + details + "\",\"ResponseBody\":\"body\",\"ResponseMessage\":\"message\"}";
	}

	private String read(String path) throws Exception {
		return Files.readString(new File(path).toPath());
	}

	private static SampleResult sample(String data, boolean success, String code, String message) {
		SampleResult rs = new SampleResult();
		rs.setSampleLabel("sample label");
		rs.setResponseData(data, "UTF-8");
		rs.setSuccessful(success);
		rs.setResponseCode(code);
		rs.setResponseMessage(message);
		return rs;
	}

	/**
	 * The expected text "\"id\":1" is checked against the sample's response data. With a null
	 * previous list, the returned array holds just this step, read at index 0.
	 */
	private static String status(SampleResult rs) {
		new Report_Generation(rs);
		JSONArray steps = Report_Generation.test_steps("\"id\":1", null, false);
		return ((JSONObject) steps.get(0)).get("Status").toString();
	}

	@Test
	public void resultsFileBecomesReportAndSecondCallAppends() throws Exception {
		String report = dir.getRoot() + "/index.html";
		Report_Generation.generateReport(file("first.json", suite("SuiteOne",
				step("pass", "passing step") + "," + step("FAIL", "failing step") + ","
						+ step("Info", "info step") + "," + step("SKIP", "skipped step"))), report, false);
		// Shows how each status is rendered: "pass" becomes "Step PASSED", FAIL becomes "Step
		// Failed", Info appears without a pass prefix, and SKIP steps do not appear at all.
		String html = read(report);
		assertTrue(html.contains("Step PASSED: passing step"));
		assertTrue(html.contains("Step Failed: failing step"));
		assertTrue(html.contains("info step"));
		assertFalse(html.contains("Step PASSED: info step"));
		assertFalse(html.contains("skipped step"));

		// With the append flag true, SuiteOne from the first call must still be in the report
		// alongside SuiteTwo.
		Report_Generation.generateReport(file("second.json", suite("SuiteTwo", step("PASS", "later step"))), report, true);
		html = read(report);
		assertTrue(html.contains("SuiteOne"));
		assertTrue(html.contains("SuiteTwo"));
	}

	@Test
	public void corruptedResultsFileIsReportedNotThrown() throws Exception {
		// Errors are printed rather than thrown, so stdout is captured to observe them and
		// restored in the finally block.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			// The step has only a Status, with no Details or response fields.
			Report_Generation.generateReport(file("missing.json", suite("S", "{\"Status\":\"PASS\"}")), dir.getRoot() + "/a.html", false);
			assertTrue(printed.toString().contains("corrupted"));
			// Clears the buffer so the next assertion sees only the second call's output.
			printed.reset();
			// Test_Scenario is a string here instead of an array.
			Report_Generation.generateReport(file("type.json", "[{\"TestSuiteName\":\"S\",\"TestSuiteDescription\":\"d\",\"Category\":\"c\","
					+ "\"Author\":\"a\",\"Test_Scenario\":\"not an array\"}]"), dir.getRoot() + "/b.html", false);
			assertTrue(printed.toString().contains("corrupted"));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void sampleNeedsTextAndSuccessToPass() {
		String body = "{\"id\":1}";
		// "{\"id\":1}" contains the expected text and the sample succeeded, so it passes.
		// "{\"id\":2}" lacks the text and fails even though the sample succeeded.
		assertEquals("PASS", status(sample(body, true, "200", "OK")));
		assertEquals("FAIL", status(sample("{\"id\":2}", true, "200", "OK")));
		// JMeter counts one error for an unsuccessful sample, so a "Created" message does not make it pass.
		assertEquals("FAIL", status(sample(body, false, "201", "Created")));
		// A connection failure that produced no HTTP status also yields FAIL.
		assertEquals("FAIL", status(sample(body, false, "Non HTTP response code: java.net.ConnectException", "Connection refused")));
	}

	@Test
	public void stepLabelFallsBackAndIsprevAppends() {
		new Report_Generation(sample("{\"id\":1}", true, "200", "OK"));
		// With no label argument, Details falls back to the sample's label.
		JSONArray steps = Report_Generation.test_steps("\"id\":1", new JSONArray(), false);
		assertEquals("sample label", ((JSONObject) steps.get(0)).get("Details"));
		// With isprev true, the four-argument form appends to the given list, so the size grows
		// from 1 to 2.
		steps = Report_Generation.test_steps("my label", "\"id\":1", steps, true);
		assertEquals(2, steps.size());
		assertEquals("my label", ((JSONObject) steps.get(1)).get("Details"));
		// With isprev false, the given list is ignored and a new one-step list is returned.
		assertEquals(1, Report_Generation.test_steps("\"id\":1", steps, false).size());
	}

	@Test
	public void stepsBecomeScenarioAndSuiteNamedFromThreadGroup() {
		ThreadGroup group = new ThreadGroup();
		group.setName("Users");
		group.setComment("Users API checks");
		JMeterContext context = JMeterContextService.getContext();
		context.setThreadGroup(group);
		new Report_Generation(sample("{\"id\":1}", true, "200", "OK"), context);

		JSONArray steps = Report_Generation.test_steps("\"id\":1", null, false);
		JSONArray scenarios = Report_Generation.test_scenario(steps, null);
		scenarios = Report_Generation.test_scenario(steps, scenarios, "named");
		assertEquals("sample label", ((JSONObject) scenarios.get(0)).get("Scenario_Name"));
		assertEquals("named", ((JSONObject) scenarios.get(1)).get("Scenario_Name"));

		JSONObject suite = Report_Generation.test_suiteObj("cat", "me", context);
		JSONArray suites = Report_Generation.test_suite(new JSONArray(), scenarios, suite);
		assertEquals("Users", suite.get("TestSuiteName"));
		assertEquals("Users API checks", suite.get("TestSuiteDescription"));
		assertEquals(scenarios, ((JSONObject) suites.get(0)).get("Test_Scenario"));
	}

	@Test
	public void resultsFileRoundTrip() throws Exception {
		// Both a missing file and an empty file yield an empty array rather than an exception.
		assertTrue(Report_Generation.test_suite_array(dir.getRoot() + "/none.json").isEmpty());
		assertTrue(Report_Generation.test_suite_array(file("empty.json", "")).isEmpty());
		String path = dir.getRoot() + "/results.json";
		Report_Generation.storedata_(path, suite("Stored", step("PASS", "x")));
		JSONObject stored = (JSONObject) Report_Generation.test_suite_array(path).get(0);
		assertEquals("Stored", stored.get("TestSuiteName"));
	}

	@Test
	public void reportNameStandsInNextTitle() throws Exception {
		// The name is set through a static setter, and the report title shows it after "Jmeter
		// Report:".
		Report_Generation.setReport_name("Nightly");
		String report = dir.getRoot() + "/named.html";
		Report_Generation.generateReport(file("r.json", suite("S", step("PASS", "x"))), report, false);
		assertTrue(read(report).contains("Jmeter Report:Nightly"));
	}

	@Test
	public void reportManagerWritesTestsAndSteps() throws Exception {
		String path = dir.getRoot() + "/manager.html";
		report_manager manager = new report_manager(path, false);
		manager.startTestingWithChild("WithChild", "d");
		manager.pass("passed text");
		manager.fail(manager.createLabel("failed label", com.aventstack.extentreports.markuputils.ExtentColor.RED));
		manager.assignAuthor_Child("childAuthor");
		manager.startTestingNoChild("NoChild", "d");
		manager.info(manager.codeBlock("info code"));
		// The HTML is read only after endTesting, the last manager call.
		manager.endTesting();
		String html = read(path);
		for (String text : new String[] { "WithChild", "passed text", "failed label", "childAuthor", "NoChild", "info code" })
			assertTrue(text, html.contains(text));
	}

	@Test
	public void mainWritesHeaderResultsAndFooter() throws Exception {
		String report = dir.getRoot() + "/main.html";
		// Arguments are, in order, the "reporting/" directory, the results file and the report
		// path. The output must show the results between "Report Start" and "Report End".
		Report_Generation.main(new String[] { "reporting/", file("results.json", suite("Results", step("PASS", "x"))), report });
		String html = read(report);
		for (String suite : new String[] { "Report Start", "Results", "Report End" })
			assertTrue(suite, html.contains(suite));
	}
}
