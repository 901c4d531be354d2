/*
 * Rewrites a batch of jar archives. Each archive is unpacked into a scratch directory, and string
 * substitutions from a Properties map are applied to the descriptor inside it and to the archive's
 * file name. The result is zipped into an output directory. massReplace calls replace once per
 * archive and clears the shared scratch directory before and after the loop. replace also clears
 * it after each archive, so every unzip starts from an empty directory. main builds a fixed
 * archive list and two substitutions, then prints whether all archives succeeded.
 */
package com.galnenix.introscope.module;

import com.galnenix.util.io.DirUtils;
import com.galnenix.util.io.FileManip;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModuleReplicator {
	/**
	 * Descriptor path relative to the unpacked root; only this entry's text is rewritten, and
	 * every other entry is zipped back as it was unpacked.
	 */
	public static final String module_file = "ManagementModule.xml";
	
	public static void main(String[] args){
		ArrayList<String> files = new ArrayList<String>();
		Properties props = new Properties();
		
		files.add("T:/CAWILY/config/modules/webMethods/QA-Actions_webMethods.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-ArmSuite_Services_Pgn_DIS_Request_WorkDesign_change_WorkDesign.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-ArmSuite_Services_Pgn_DIS_Request_WorkDesign_create_WorkDesign.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-ArmSuite_Services_Pgn_DIS_Request_Work_change_Work.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-ArmSuite_Services_Pgn_DIS_Request_Work_create_Work.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-ArmSuite_Services_Pgn_DIS_Retrieve_CUGroup.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-ArmSuite_Services_Pgn_DIS_Retrieve_Work.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-ArmSuite_Services_Pgn_DIS_Retrieve_WorkDesign.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-ArmSuite_Services_Pgn_DIS_Retrieve_WorkFacility.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-Bridgevine_Services.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-CCPC_Services_Duk_CIS_Request_CustomerAccount.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-CCPC_Services_Duk_CIS_Request_CustomerContactPreferences.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-CCPC_Services_Duk_CIS_Retrieve_CustomerAccount.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-CCPC_Services_Duk_CIS_Retrieve_CustomerContactPreferences.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-CCPC_Services_Duk_CIS_Retrieve_EligibilityAndEnrollment.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-CMS_Services.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-Customer_Profile_WCF_Services.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-IAM_Services_Pgn_INF_RequestUserManagement.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-IAM_Services_Pgn_INF_RetrieveUserManagement.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-IAM_Services_Pgn_INF_UserSelfRegistration.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-IVR_Services_IDM-webMethods.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-IVR_Services_Pgn_CIS_Request_ActivityRecord.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-IVR_Services_Pgn_CIS_Request_CustomerAccount.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-IVR_Services_Pgn_CIS_Request_Payment.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-IVR_Services_Pgn_CIS_Request_PaymentAgreement.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-IVR_Services_Pgn_CIS_Request_ServiceOrder.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-IVR_Services_Pgn_CIS_Request_Work.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-IVR_Services_Pgn_CIS_Retrieve_CustomerAccount.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-IVR_Services_Pgn_CIS_Retrieve_EligibilityAndEnrollment.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-IVR_Services_Pgn_CIS_Retrieve_Payment.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-IVR_Services_Pgn_CIS_Retrieve_Work.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-IVR_Services_Pgn_CU_Request_ServiceOrder.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-IVR_Services_Pgn_DIS_Request_TroubleTicket.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-IVR_Services_Pgn_DIS_Retrieve_TroubleTicketAndOutageRecord.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-IVR_Services_Pgn_INF_Retrieve_Date.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-KUBRA_Services.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-Overture_Services.jar");
		files.add("T:/CAWILY/config/modules/webMethods/QA-PgnNetConnect_utils_callExperian.jar");
		
		
		// The key is the literal text to find and the value is its replacement. Matching is plain
		// substring, so this pair changes both descriptor text and names such as
		// "QA-CMS_Services.jar" to "Dev-CMS_Services.jar".
		props.setProperty("QA-", "Dev-");
		// The backslashes are literal characters of a regex written inside the descriptor;
		// String.replace matches them as plain text, not as a pattern.
		props.setProperty("<ProcessSpecifierRegExp>(.*)\\|IntegrationServer-QA\\|(.*)</ProcessSpecifierRegExp>","<ProcessSpecifierRegExp>devhost(.*)\\|IntegrationServer\\|(.*)</ProcessSpecifierRegExp>");
		
		System.out.println(ModuleReplicator.massReplace(files, props, "d:/unzip", "d:/modules/webMethods/Dev"));
		
	}
	
	/**
	 * Keeps going after a failed archive and returns false if any failed; an empty list returns
	 * true. Deleting the scratch directory first stops leftovers from an earlier run being zipped
	 * into the first output.
	 */
	public static boolean massReplace(ArrayList<String> files, Properties replacements, String unzipLocation, String outputLocation){
		boolean success = true;
		DirUtils.deleteDir(new File(unzipLocation));
		for(String f : files){
			if(!replace(f, replacements, unzipLocation, outputLocation)){ success = false; }
		}
		DirUtils.deleteDir(new File(unzipLocation));
		return success;
	}
	
	/**
	 * Steps must run in this order: unzip, rewrite the descriptor, zip, delete. Properties
	 * enumeration order is unspecified, so keys that overlap each other may be applied in any
	 * order. An IOException is logged, the scratch directory is cleared and false is returned.
	 */
	public static boolean replace(String file, Properties replacements, String unzipLocation, String outputLocation){
		try{
			DirUtils.unzip(file, unzipLocation);
			String fileName = new File(file).getName();
			String text = FileManip.getTextFileContents(unzipLocation + File.separator + module_file);
			Enumeration names = replacements.propertyNames();
			while(names.hasMoreElements()){
				String original = (String) names.nextElement();
				String replacement = replacements.getProperty(original);
				text = text.replace(original, replacement);
				// The same substitutions rename the archive, so the zip written below carries the
				// substituted name.
				fileName = fileName.replace(original, replacement);
			}
			FileManip.writeTextFile(unzipLocation + File.separator + module_file, text);
			DirUtils.makeZip(unzipLocation, fileName, ".jar", outputLocation);
			// Clearing here is what lets the next archive in massReplace unzip into an empty
			// directory.
			DirUtils.deleteDir(new File(unzipLocation));
			return true;
		} catch (IOException ex) {
			Logger.getLogger(ModuleReplicator.class.getName()).log(Level.SEVERE, null, ex);
			DirUtils.deleteDir(new File(unzipLocation));
			return false;
		}
	}
}
