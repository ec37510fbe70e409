package com.taldera.antivirus.security.android2016.utils;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

public class FileScan {

	public static boolean isBlackListed(Context context, File file) {
		return isListed(context, "blacklist_files.xml", file.getName());
	}

	// Looks the name up among the <item>s of a downloaded blacklist;
	// before the first download there is no list and nothing is listed
	static boolean isListed(Context context, String listFile, String name) {
		try (InputStream in = context.openFileInput(listFile)) {
			NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(in).getElementsByTagName("item");
			for (int i = 0; i < items.getLength(); i++) {
				if (items.item(i).getTextContent().trim().equals(name)) {
					return true;
				}
			}
		} catch (FileNotFoundException e) {
			// not downloaded yet
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
