/*
 * Turns a JSON file of test suites, scenarios and steps into an HTML report, and gives JMeter
 * scripts static helpers that build that JSON from sample results. The step and scenario helpers
 * read the static SampleResult that a constructor stores, so a constructor taking a result must
 * run before them. Steps are gathered into scenarios, scenarios into a suite object, and suites
 * into an array, which storedata_ writes to disk. generateReport_JSON reads such a file back and
 * walks suites, scenarios and steps in order, logging each step by its status.
 */
package report_generation;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.threads.JMeterContext;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Report_Generation {
	
	/**
	 * Shared by every instance and static helper; each constructor that takes a result overwrites
	 * it, so the last one constructed wins.
	 */
	static SampleResult result;
	/**
	 * Set only by the two-argument constructor.
	 */
	static JMeterContext ctx;
	
	public  Report_Generation(SampleResult rs, JMeterContext context){
		result= rs; ctx=context;
	}
	
	public  Report_Generation(SampleResult rs){
		result= rs;
	}
	
	public  Report_Generation(){
		
	}
    
	
    /**
     * Builds one report from three JSON files in order: a header section, the results file and a
     * footer section. The first call passes appendExisting false so the report file starts over,
     * and the next two append to it.
     */
    public static void main(String[] args) {
    	try {
    		// The first argument is a directory prefix, so it must end with a separator because
    		// the section file names are joined to it directly.
    		String path=args.length>0?args[0]:"/Users/jdoe/Desktop/Work Repo/sample projects/TestReport/reporting/";
    		String json=args.length>1?args[1]:"/Users/jdoe/Desktop/Work Repo/client_automation/apachejmeter/jmeterReports/results.json";
    		String report=args.length>2?args[2]:"/Users/jdoe/Desktop/Personal Repo/demo_proj-master/jmeter_report/index.html";
    		generateReport_JSON(path+"Header_section.json", report,false);
    		generateReport_JSON(json, report,true);
    		generateReport_JSON(path+"Footer_section.json", report,true);
		} catch (ParseException ex) {
			Logger.getLogger(Report_Generation.class.getName()).log(Level.SEVERE, null,"ParseException was catched: file not found or can't be converted in JSONObject");
		}
    }
    
    public static void storedata_(String path, String arr) {
		report_manager.storedata(path, arr);
	}
    
    /**
     * Keeps every exception from the caller: a ParseException is reported as an empty file, and
     * any other Throwable, such as a cast or null error from a malformed entry, is reported as a
     * corrupted file.
     */
    public static void generateReport(String filePath, String reportPath, boolean appendExisting) {
		try {
			generateReport_JSON( filePath,  reportPath,appendExisting);	
		} catch (org.json.simple.parser.ParseException ex) {
			System.out.println("\n\nCan't generate report because JSON file is empty ...\n");
		}catch(Throwable ex) {
			System.out.println("\n\nCan't generate report because JSON file is corrupted ...\n");
		}
	}
    
    /**
     * With isprev false, the list passed in is set aside and a new list holding only this step is
     * returned.
     */
    public static JSONArray test_steps(String label, String assertion, JSONArray test_steps_,boolean isprev) {	
    	return report_manager.test_steps_(result,label, assertion, test_steps_,isprev);
    }
    
    /**
     * Passes a null label, so the sample's own label is kept as the step's Details.
     */
    public static JSONArray test_steps(String assertion, JSONArray test_steps_,boolean isprev) {	
    	return report_manager.test_steps_(result,null, assertion, test_steps_,isprev);
    }
    
	/**
	 * The empty name makes report_manager fall back to the sample label.
	 */
	public static JSONArray test_scenario(JSONArray test_steps_,JSONArray scenario_Array) {
		return report_manager.test_scenario(result,test_steps_,scenario_Array,"");
	}
	
	public static JSONArray test_scenario(JSONArray test_steps_,JSONArray scenario_Array,String scenario_name) {
		return report_manager.test_scenario(result,test_steps_,scenario_Array,scenario_name);
	}
	
	public static JSONArray test_suite(JSONArray test_suite_Array,JSONArray scenario_Array,JSONObject suite_obj) {
		return report_manager.test_suite(test_suite_Array,scenario_Array, suite_obj);
	}
	
	/**
	 * Parse errors are printed and an empty array is returned, so callers can always add to the
	 * result.
	 */
	public static JSONArray test_suite_array(String path) {
		JSONArray test_suite= new JSONArray();
	    try {
			test_suite=report_manager.getTest_suite_Array(path);
		} catch (ParseException e) {
			System.out.println("ParseException thrown calling getTest_suite_Array(path) method");
		}
		return test_suite;	
	}
	
	public static JSONObject test_suiteObj(String cat, String auth,JMeterContext ctx) {
		return report_manager.test_suiteObj(cat, auth, ctx);	
	}
	
	
	
	public static void setReport_name(String ref) {
		report_manager.setReport_name(ref);
	}
	
	/**
	 * Expects a JSON array of suite objects, each with TestSuiteName, TestSuiteDescription,
	 * Category, Author and a Test_Scenario array. Each scenario holds Scenario_Name,
	 * Scenario_Description and a Steps array. A missing key throws a NullPointerException from
	 * toString, which this method does not catch.
	 */
	public static void generateReport_JSON(String filePath, String reportPath, boolean appendExisting) throws ParseException {
		
       JSONParser parser=new JSONParser();
       // The reporter is configured before the file is opened, so it is set up even when the file
       // cannot be read.
       report_manager report=new report_manager(reportPath, appendExisting);
       
       try (FileReader reader=new FileReader(filePath)) {
    	   
           JSONArray Test_suite=(JSONArray) parser.parse(reader);
           
           Test_suite.forEach( test_suite_ -> {
        	   JSONObject test_suite=(JSONObject) test_suite_;
        	   // Each suite becomes a top-level test, and each of its scenarios becomes a child
        	   // node below.
        	   report.startTesting(test_suite.get("TestSuiteName").toString(),test_suite.get("TestSuiteDescription").toString());
        	   report.assignCategory(test_suite.get("Category").toString());
        	   report.assignAuthor(test_suite.get("Author").toString());
        	   JSONArray Test_Scenario=(JSONArray) test_suite.get("Test_Scenario");
        	   Test_Scenario.forEach( scenario_ -> {
        		   JSONObject scenario=(JSONObject) scenario_;
        		   report.createTestCase(scenario.get("Scenario_Name").toString(), scenario.get("Scenario_Description").toString());
        		   
        		   JSONArray steps=(JSONArray) scenario.get("Steps");
        		   steps.forEach( step_ -> {
        			   JSONObject step=(JSONObject) step_;
        			   
        			   // Example: Details "Login", ResponseBody "ok\n" and ResponseMessage "{}"
        			   // give "Login\n\nok\n{}".
        			   String response_=step.get("Details").toString()+"\n";
        			   response_+="\n"+step.get("ResponseBody").toString()+step.get("ResponseMessage").toString();
        			   
        			   // Indent prefix for the code block body.
        			   String code="\n"+"\t"+"\t";
        			   
        			   // Status is compared without regard to case; a status other than PASS, FAIL
        			   // or INFO adds nothing for that step.
        			   if(step.get("Status").toString().equalsIgnoreCase("PASS")) {
        				   
        				   response_="Step PASSED: "+response_;
        				   code+=response_+"\n"+"\t"+"\n";
        				   report.pass(report.codeBlock(code));	
        			   }
        			   if(step.get("Status").toString().equalsIgnoreCase("FAIL")) {
        				   
        				   response_="Step Failed: "+response_;
        				   code+=response_+"\n"+"\t"+"\n";
        				   report.fail(report.codeBlock(code));	
        			   }
        			   if(step.get("Status").toString().equalsIgnoreCase("INFO")) {
        				  
        				   // INFO steps are logged as plain text, with no prefix and no code
        				   // block.
        				   report.info(response_);
        					 
        			   }
        		 });

        	   });
        	   // Flushing after each suite writes the HTML so far. Every suite in this call shares
        	   // one report_manager, so each later flush rewrites the file with all suites added
        	   // up to then.
        	   report.endTesting();
           });
           
       } catch (ParseException e) {  System.out.println(" Generate Report() throwed an error : ParseException \n");
       } catch (FileNotFoundException e) { System.out.println(" Generate Report() throwed an error :FileNotFoundException \n"); 
       } catch (IOException e) { System.out.println(" Generate Report() throwed an error :IOException \n");
       }

	}

}
