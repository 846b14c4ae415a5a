package util;

import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import ij.IJ;

import java.io.File;

import javax.swing.JOptionPane;

public class ClassifierChkOverwrite {
	
	private static boolean fileSelectCheck(File file) {
		boolean acceptFile = false;
		if (file.exists() ) {
			if (file.isFile()) {
				// File selected. Ask user if the file shall be overwritten
				int answer = JOptionPane.showConfirmDialog(null, 
						StrDefs.WARN_OWRITE_CLASSIFIER, StrDefs.WARNING, JOptionPane.YES_NO_OPTION);
				acceptFile = answer == JOptionPane.YES_OPTION;
			} 
			else if (file.isDirectory()) {
				// Folder selected. Warn the user, the selection is not accepted
				JOptionPane.showMessageDialog(null, 
						StrDefs.WARN_FOLDER_SEL, StrDefs.WARNING, JOptionPane.WARNING_MESSAGE);
			} 
		} 
		else acceptFile = true; // File does not exist -> Ok								
		return acceptFile;
	}
	
	public static String checkFile(File file) {
		
		Parameters.classifierConfirmed = false;
		String result = "";
		boolean accept = false;
		String path = file.toString();
		
		if (Parameters.classifierOwriteCheck) accept = fileSelectCheck(file); 
		else {
			if (!file.exists()) 
				IJ.error(StrDefs.SEL_EXISTING); 
			else accept = true;	
		}
		if (accept) {
			Parameters.classifierConfirmed = true;
			result = path;
		}
		return result;
	}
}
