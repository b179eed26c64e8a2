/*
 * Wraps ExtentReports to write one HTML report, and holds static helpers that assemble the JSON
 * model of suites, scenarios and steps from JMeter samples. An instance is configured at
 * construction with its output path and append flag. After that, startTesting must be called
 * before createTestCase, and createTestCase before pass, fail or info, because each of these
 * writes to the node set by the call before it. endTesting writes the report to disk. The static
 * report name is read only while an instance is being configured, so setReport_name must be called
 * before construction to take effect.
 */
package report_generation;

import com.aventstack.extentreports.ExtentReports;
import com.aventstack.extentreports.ExtentTest;
import com.aventstack.extentreports.Status;
import com.aventstack.extentreports.markuputils.ExtentColor;
import com.aventstack.extentreports.markuputils.Markup;
import com.aventstack.extentreports.markuputils.MarkupHelper;
import com.aventstack.extentreports.reporter.ExtentHtmlReporter;
import com.aventstack.extentreports.reporter.configuration.ChartLocation;
import com.aventstack.extentreports.reporter.configuration.Theme;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.threads.JMeterContext;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class report_manager {
	private ExtentHtmlReporter htmlReporter;
	private ExtentReports report;
	/**
	 * Current suite-level test; category and author go here.
	 */
	private ExtentTest logger;
	/**
	 * Current scenario node; pass, fail and info entries go here.
	 */
	private ExtentTest childLogger;
	private String path;
	private String filepath;
	/**
	 * Shared by all instances and shown in the report title.
	 */
	static String report_name="Log Regression";
	public String getReport_name() {
		return report_name;
	}

	public static void setReport_name(String rp) {
		report_name = rp;
	}

	/**
	 * Writes to a fixed path and appends to an existing report.
	 */
	public report_manager(){
		setReportPath("/reporting/jmeterreport3.html",true);
	}
	
	public report_manager(String path, boolean appendExisting){
		setReportPath(path,appendExisting);
	}
	private void setReportPath(String path,boolean appendExisting) {
		this.path=path;
		configureReport( appendExisting);
		System.out.println("Report Configured : "+this.path);
	}
	
	/**
	 * Creates a new reporter and ExtentReports on each call, so calling it again drops any tests
	 * created before.
	 */
	public void configureReport(boolean appendExisting) {
		
		htmlReporter=new ExtentHtmlReporter(path);
		report=new ExtentReports();
		
		 htmlReporter.setAppendExisting(appendExisting);
		 report.setSystemInfo("Environment","UAT");
		 report.setSystemInfo("API Host","https://apiuat.service.example");

		 // Orders statuses from most to least severe; ExtentReports uses this order to choose a
		 // test's overall status, so one FAIL step outranks any number of PASS steps.
		 List statusHierarchy = Arrays.asList(Status.FATAL, Status.FAIL, Status.ERROR, Status.WARNING, Status.SKIP, Status.PASS, Status.DEBUG, Status.INFO);
		 report.config().statusConfigurator().setStatusHierarchy(statusHierarchy);
		 report.attachReporter(htmlReporter);
		htmlReporter.config().setTheme(Theme.DARK);
		htmlReporter.config().setDocumentTitle("Jmeter Report");
		htmlReporter.config().setEncoding("utf-8");
		htmlReporter.config().setTestViewChartLocation(ChartLocation.BOTTOM);
		htmlReporter.config().setChartVisibilityOnOpen(true);
		htmlReporter.config().setReportName("Jmeter Report:"+getReport_name());
	}
	
	public void startTesting(String testName, String descr) {
		logger=report.createTest(testName,descr);
	}
	
	/**
	 * Each flush rewrites the file with everything added so far.
	 */
	public void endTesting() {
		report.flush();
		htmlReporter.flush();
	}
	
	public void setFilePath(String p) {
		filepath=p;
	}
	
	public String getFilePath() {
		return filepath;
	}
	/**
	 * Creates a top-level test but stores it as childLogger, so step entries go straight onto it
	 * while assignCategory and assignAuthor still target logger.
	 */
	public void startTestingNoChild(String n,String d) {
		childLogger=report.createTest(n, d);
	}
	
	public void startTestingWithChild(String n,String d) {
		logger=report.createTest(n,d);
		childLogger=logger.createNode(n,d);
		
	}
	
	/**
	 * Needs startTesting first; while logger is still null this throws a NullPointerException.
	 */
	public void createTestCase(String n,String d) {
		childLogger=logger.createNode(n,d);
		
	}
	
	public void assignCategory(String cat1) {
		logger.assignCategory(cat1);
	}
	public void fail(String m) {
		childLogger.fail(m);
	}
	public void fail(Markup m) {
		childLogger.fail(m);
	}
	public void pass(String m) {
		childLogger.pass(m);
	}
	
	public void pass(Markup m) {
		childLogger.pass(m);
	}
	
	public void info(String m) {
		childLogger.info(m);
	}
	
	public void info(Markup m) {
		childLogger.info(m);
	}
	public void assignAuthor(String m) {
		logger.assignAuthor(m);
	}
	public void assignAuthor_Child(String m) {
		childLogger.assignAuthor(m);
	}
	public Markup createLabel(String m,ExtentColor e) {
		return MarkupHelper.createLabel(m, e);
	}
	public Markup codeBlock(String m) {
		return MarkupHelper.createCodeBlock(m);
	}
	void addStep() {
		
	}
	void addscenario() {
		
	}
	void addTestsuite() {
		
	}
	
	/**
	 * Overwrites any existing file at path; an I/O failure is printed, not thrown.
	 */
	static void storedata(String path, String arr) {
		try (FileWriter file = new FileWriter(path)) {
		    file.write(arr); file.flush();
		} catch (IOException e) { System.out.println(" Test file not created ......\n"+e); }
	}
	
    /**
     * PASS needs three things: the assertion text found in the bracket-stripped response; at least
     * one of success, an OK code or a "Created" message; and zero errors. Example: {"id":5}
     * becomes "id":5, so the assertion "id":5 passes on a successful sample with no errors.
     */
    static JSONArray test_steps_(SampleResult rs, String label, String assertion, JSONArray test_steps_,boolean isprev) {	
    	JSONObject test_step=new JSONObject();
    	label=label==null?rs.getSampleLabel():label;
    	
    	// Writes the chosen label back to the sample, so Details below and scenario names read
    	// later use it too.
    	rs.setSampleLabel(label);
    	
    	System.out.println(" =====testing assertion [ "+label+" ] ======");
    	
    	String error="";
    	
		// strip JSON brackets so the assertion text can be matched against the plain response
		String response=rs.getResponseDataAsString().replaceAll("\\{","").replaceAll("\\}","").replaceAll("\\[","").replaceAll("\\]","");
		// Because brackets are stripped first, an assertion that contains braces or square
		// brackets is never found.
		boolean found=response.contains(assertion);
		if((found) && (rs.isSuccessful() || rs.isResponseCodeOK() || rs.getResponseMessage().equalsIgnoreCase("Created"))
		&& (rs.getErrorCount()==0)) {
			test_step.put("Status", "PASS");
			System.out.println(assertion +" = "+"Found ");
		}else {
			test_step.put("Status", "FAIL");
			System.out.println(assertion +" = "+"Not Found ");
		}
		try {
			
			// The response text is compiled as a literal pattern, and the result only feeds the
			// debug output.
			boolean matched = Pattern.compile(response, Pattern.LITERAL).matcher(assertion).find();
			
			String debug=assertion+"="+matched+"/"+found+" isSuccess :"+rs.isSuccessful();
			// This text becomes the step's ResponseBody; assertion results are appended only when
			// there are any.
			error=debug+" Error count:"+rs.getErrorCount()+"  *Code* :"+rs.getResponseCode()+" Message :"+rs.getResponseMessage()+
			(rs.getAssertionResults().length<1?"":"\n Assertion Failed on ->\n"+Arrays.toString(rs.getAssertionResults()))+"\n";
			System.out.println(error);
			System.out.println(response);
		}catch (Exception e) {
			System.out.println("Assertion error\n"+e);
		}
				
    	// generateReport_JSON reads Details, ResponseBody, ResponseMessage and Status but not
    	// Timestamp or ResponseCode.
    	test_step.put("Timestamp",   rs.getStartTime());
    	test_step.put("Details", rs.getSampleLabel());
        test_step.put("ResponseBody", error);
        // A non-numeric response code, as from a connection error, is kept as text.
        test_step.put("ResponseCode",   rs.getResponseCode().matches("\\d+")?Integer.parseInt(rs.getResponseCode()):rs.getResponseCode());
        // Holds the raw response body, brackets included.
        test_step.put("ResponseMessage", rs.getResponseDataAsString());

        // With isprev true, the step is added to the caller's own list.
        test_steps_=isprev?test_steps_:new JSONArray();
        test_steps_.add(test_step);
    	return test_steps_;
    }
    
	static JSONArray test_scenario(SampleResult rs,JSONArray test_steps_,JSONArray scenario_Array,String scenario_name ) {
    	// A null name throws here; only an empty name falls back to the label.
    	scenario_name=scenario_name.isEmpty()?rs.getSampleLabel():scenario_name;
    	
    	JSONObject test_scenario=new JSONObject();
    	test_scenario.put("Scenario_Name", scenario_name);
    	test_scenario.put("Scenario_Description", scenario_name);
    	test_scenario.put("StartTime", rs.getStartTime());
    	test_scenario.put("Steps", test_steps_);
    	// A null array starts a new one.
    	scenario_Array=scenario_Array==null?new JSONArray():scenario_Array;
    	scenario_Array.add(test_scenario);
    	return scenario_Array;
	}
    
	/**
	 * Changes suite_obj and test_suite_Array in place and returns the same array, with EndTime set
	 * to the time of this call.
	 */
	static JSONArray test_suite(JSONArray test_suite_Array,JSONArray scenario_Array,JSONObject suite_obj) {
    	suite_obj.put("Test_Scenario", scenario_Array);
    	suite_obj.put("EndTime",System.currentTimeMillis());
    	test_suite_Array.add(suite_obj);		
    	return test_suite_Array;
	}
	
	/**
	 * Suite name and description come from the current thread group; EndTime stays empty until
	 * test_suite sets it.
	 */
	static JSONObject test_suiteObj(String cat, String auth,JMeterContext ctx) {
		JSONObject test_suite=new JSONObject();
		test_suite.put("Category", cat);
		test_suite.put("Author", auth);
		test_suite.put("TestSuiteName", ctx.getThreadGroup().getName());
		test_suite.put("TestSuiteDescription", ctx.getThreadGroup().getComment());
		test_suite.put("StartTime",  System.currentTimeMillis());
		test_suite.put("EndTime","");
		return test_suite;	
	}
	
	/**
	 * A zero-length or missing file gives an empty array, because File.length returns 0 for a
	 * missing file. Malformed JSON throws ParseException to the caller, and a top-level value that
	 * is not an array throws ClassCastException.
	 */
	static JSONArray getTest_suite_Array(String path) throws ParseException {
		JSONArray test_suite_Array=new JSONArray();
	    JSONParser parser = new JSONParser();
	    File file=new File(path); // creates a new file instance
		try {
			return file.length() == 0?test_suite_Array:(JSONArray) parser.parse( new String(Files.readAllBytes(file.toPath())));
		} catch (IOException e) { System.out.println("IOException thrown reading file "); }
		return test_suite_Array;
	}
	
	
	
}
