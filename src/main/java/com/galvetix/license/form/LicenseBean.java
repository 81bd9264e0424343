/*
 * Serves a modal license-activation dialog for a web page and the small HTML fragments shown
 * inside it. The static STYLE and getJs strings give the browser the CSS and the script that build
 * the dialog and load each step with an XHR GET to "lc?page=...&name=...". On the server, exec
 * reads the page parameter and hands the request to one method, which writes the fragment for that
 * step. LicenseStatus objects are registered by name in a static map before any request can use
 * them. The session links the steps: pageStart records the license name so that later pages are
 * accepted, and pageActivate stores the chosen product ID for onlineActivate, forceactivate and
 * downloadsignature to read back. Message text comes from resource bundles that are loaded per
 * language and cached in a second static map.
 */
package com.galvetix.license.form;

import com.galvetix.license.LicenseClient;
import com.galvetix.util.HtmlUtil;
import com.galvetix.util.HttpUtil;
import com.galvetix.web.FileData;
import com.galvetix.web.WindowScopeBean;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletResponse;

/**
 * Each instance handles one request for one license name; licname, _wn, lang and rb are filled in
 * again by exec on every call, while the two static maps are shared by all instances.
 */
public class LicenseBean extends WindowScopeBean {
	
	/**
	 * Registry of LicenseStatus objects keyed by their name; every access synchronizes on the map
	 * itself, because requests on different threads read it while setup code writes it.
	 */
	public static HashMap hm = new HashMap();
	
	/**
	 * Session key prefix; pageStart stores the license name under SESSIONKEY + name, and exec
	 * rejects every page except start and activated unless that value matches the requested name.
	 */
	public static String SESSIONKEY = "^^LICENSEBEAN";
	
	/**
	 * When true, both exec and setLanguage ignore the session value and the argument and force
	 * "en".
	 */
	public static boolean LANG_EN_ONLY = true;
	
	public static String START_PAGE = "";

	/**
	 * A second registration under the same name replaces the first one; a name must be registered
	 * here before exec can serve it, otherwise exec answers 404.
	 */
	static void setLicenseStatus( LicenseStatus lcs )
	{
		synchronized( hm ){
			hm.put( lcs.name, lcs );
		}
	}

	/**
	 * Returns null for a name that was never registered, which exec turns into a 404.
	 */
	static LicenseStatus getLicenseStatus( String name )
	{
		LicenseStatus lcs;
		synchronized( hm ){
			lcs = (LicenseStatus)hm.get( name );
		}
		return lcs;
	}
	
	/**
	 * Cache of loaded message bundles per language, shared across instances and guarded by its own
	 * lock in initResourceBundle, setLanguage and getLicenseStatusString.
	 */
	protected static HashMap hmLang = new HashMap();
	
	/**
	 * Defaults to "en" and is overwritten in exec at the start of every request.
	 */
	protected String lang = "en";
	
	/**
	 * Loads the bundle for lang at most once per language; if getBundle throws, the exception is
	 * swallowed and nothing is cached, so rb becomes null and the next call tries again.
	 */
	private void initResourceBundle()
	{
		synchronized( hmLang ){
		    ResourceBundle _rb = (ResourceBundle)hmLang.get( lang );
		    if( _rb == null ){
			    try{
			        _rb
			            = ResourceBundle.getBundle("com.galvetix.license.form.brlcmsg", 
			            		new Locale( lang ) );
			        hmLang.put( lang, _rb );
			    }catch( java.lang.Exception e ){}
		    }
		    // Assigned even when the lookup failed, so rb can be null; getMessage copes with that
		    // by returning "[key]".
		    rb = _rb;
	    }
	}
	
	/**
	 * Stylesheet for the dialog. The dimmed background (z-index 200) sits under the full-screen
	 * frame (z-index 201), which centres the 490px dialog; close() switches all three divs to
	 * br_lc_invisible. Real radio inputs are hidden and drawn as circles through their label's
	 * ::before and ::after.
	 */
	public static String STYLE = 
		"<style type=\"text/css\">\r\n" + 
		"div.br_lc_modaldialog_background {\r\n" + 
		"	position: fixed;\r\n" + 
		"	left: 0;\r\n" + 
		"	top: 0;\r\n" + 
		"	width: 100%;\r\n" + 
		"	height: 100%;\r\n" + 
		"	z-index: 200;\r\n" +
		"/*background-color: #4BC5DF;*/\r\n" + 
		"background-color: #888888;\r\n" + 
		"	filter: alpha(opacity=40);\r\n" + 
		"	-ms-filter: alpha(opacity=40);\r\n" + 
		"	-webkit-opacity: 0.4;\r\n" + 
		"	-moz-opacity: 0.4;\r\n" + 
		"	opacity: 0.4;\r\n" + 
		"}\r\n" + 
		"\r\n" + 
		"div.br_lc_modaldialog_frame {\r\n" + 
		"	position: fixed;\r\n" + 
		"	left: 0;\r\n" + 
		"	top: 0;\r\n" + 
		"	width: 100%;\r\n" + 
		"	height: 100%;\r\n" + 
		"	margin: 0px auto;\r\n" + 
		"	background-color: transparent;\r\n" + 
		"	text-align:center;\r\n" + 
		"	z-index: 201;\r\n" + 
		"}\r\n" + 
		"\r\n" + 
		"div.br_lc_modaldialog {\r\n" + 
		"	font:13px Tahoma, Geneva, sans-serif;\r\n" + 
		"	width:490px;\r\n" + 
		"	margin: 40px auto;\r\n" +
		"/*padding: 25px;*/\r\n" +
		"padding: 16px;\r\n" + 
		"	background-color: white;\r\n" +
		"/*border:1px solid #67BC45;*/\r\n" +
		"border: 1px solid rgb(220, 220, 213);\r\n" + 
		"	text-align: left;\r\n" +
		"-moz-box-shadow: 4px 4px 8px #888;\r\n" +
		"-webkit-box-shadow: 4px 4px 8px #888;\r\n" +
		"box-shadow: 4px 4px 8px #888;\r\n" +
		"}\r\n" + 
		"\r\n" + 
		"div.br_lc_modaldialog h1 {\r\n" + 
		"	font-size : 16px;\r\n" + 
		"	margin: 0px 0px 10px 0px;\r\n" + 
		"/*text-align: left;*/\r\n" + 
		"float: left;\r\n" + 
		"	color: #67BC45;\r\n" + 
		"}\r\n" + 
		"\r\n" + 
		"div.br_lc_modaldialog textarea {\r\n" + 
		"/*width: 440px;*/\r\n" +
		"width: 488px;\r\n" + 
		"	height: 120px;\r\n" + 
		"	resize: none;\r\n" +
		"/*border:1px solid #67BC45;*/\r\n" +
		"border: 1px solid rgb(220, 220, 213);\r\n" + 
		"}\r\n" + 
		"\r\n" + 
		"p.br_lc {\r\n" + 
		"	padding: 5px 0px 5px 0px;\r\n" + 
		"	vertical-align: middle;\r\n" + 
		"}\r\n" + 
		"\r\n" + 
		"div.br_lc_modaldialog div.close {\r\n" + 
		"	text-align: right;\r\n" + 
		"}\r\n" + 
		"\r\n" + 
		"div.br_lc_modaldialog div.close a {\r\n" + 
		"	text-align: right;\r\n" + 
		"	color: #666;\r\n" + 
		"}\r\n" + 
		"\r\n" + 
		"\r\n" + 
		"div.br_lc_invisible {\r\n" + 
		"	visibility: hidden;\r\n" + 
		"}\r\n" + 
		"\r\n" + 
		".br_lc_iframe {\r\n" + 
		"	width: 440px;\r\n" + 
		"	border:0px solid white;\r\n" + 
		"	height: 100px;\r\n" + 
		"}\r\n" + 
		"\r\n" + 
		"#br_lc_radio_accept, #br_lc_radio_decline {\r\n" + 
		"	border:0px solid white;\r\n" + 
		"	maring-top: 4px;\r\n" + 
		"	vertical-align: bottom;\r\n" + 
		"}\r\n" + 
		"\r\n" + 
		"input.br_lc {\r\n" + 
		"/*\r\n" + 
		"	background-color: #fff;\r\n" + 
		"	border: 1px solid #67BC45;\r\n" + 
		"	color: #67BC45;\r\n" + 
		"	padding: 1px 4px 1px 4px;\r\n" + 
		"	cursor: pointer;\r\n" + 
		"*/\r\n" + 
		"background-image: -moz-linear-gradient(top, rgb(159, 212, 138) 0%, rgb(124, 196, 95) 100%);\r\n" + 
		"background-image: -webkit-linear-gradient(top, rgb(159, 212, 138) 0%, rgb(124, 196, 95) 100%);\r\n" + 
		"background-image: -ms-linear-gradient(top, rgb(159, 212, 138) 0%, rgb(124, 196, 95) 100%);\r\n" + 
		"\r\n" + 
		"border: 1px solid rgb(95, 172, 63);\r\n" + 
		"color: rgb(255, 255, 255);\r\n" + 
		"padding: 4px 8px;\r\n" + 
		"}\r\n" + 
		"\r\n" + 
		"input.br_lc:active {\r\n" +
		"/*\r\n" + 
		"	background-color: #efffdf;\r\n" + 
		"	border: 1px solid #67BC45;\r\n" + 
		"	color: #67BC45;\r\n" + 
		"	padding: 1px 4px 1px 4px;\r\n" + 
		"	cursor: pointer;\r\n" + 
		"*/\r\n" + 
		"background-image: -moz-linear-gradient(top, rgb(147, 197, 127) 0%, rgb(107, 175, 80) 100%);\r\n" + 
		"background-image: -webkit-linear-gradient(top, rgb(147, 197, 127) 0%, rgb(107, 175, 80) 100%);\r\n" + 
		"background-image: -ms-linear-gradient(top, rgb(147, 197, 127) 0%, rgb(107, 175, 80) 100%);\r\n" + 
		"}\r\n" + 
		"\r\n" + 
		"input.br_lc[disabled] {\r\n" + 
		"/*\r\n" + 
		"	background-color: #fff;\r\n" + 
		"	border: 1px solid #999;\r\n" + 
		"	color: #999;\r\n" + 
		"	padding: 1px 4px 1px 4px;\r\n" + 
		"	cursor: default;\r\n" + 
		"*/\r\n" + 
		"background-image: -moz-linear-gradient(top, rgb(204, 230, 186) 0%, rgb(186, 221, 161) 100%);\r\n" + 
		"background-image: -webkit-linear-gradient(top, rgb(204, 230, 186) 0%, rgb(186, 221, 161) 100%);\r\n" + 
		"background-image: -ms-linear-gradient(top, rgb(204, 230, 186) 0%, rgb(186, 221, 161) 100%);\r\n" + 
		"\r\n" + 
		"color: rgb(129, 198, 106);\r\n" +
		"}\r\n" +
		"\r\n" +
		"input.br_lc[disabled]:active {\r\n" +
		"/*\r\n" +
		"	background-color: #fff;\r\n" +
		"	border: 1px solid #999;\r\n" +
		"	color: #999;\r\n" +
		"	padding: 1px 4px 1px 4px;\r\n" +
		"	cursor: default;\r\n" +
		"*/\r\n" +
		"}\r\n" + 
		"\r\n" + 
		"#br_lc_message {\r\n" + 
		"	color : #f55;\r\n" + 
		"	border:1px solid #f55;\r\n" + 
		"	padding : 2px;\r\n"  + 
		"}\r\n" + 
		"\r\n" + 
		".br_lc input[type=radio]{\r\n" +
		"	display: none;\r\n" +
		"	margin: 0;\r\n" +
		"}\r\n" +
		"\r\n" +
		".br_lc input[type=radio] + label{\r\n" +
		"	padding: 0 0 0 24px;\r\n" +
		"	position: relative;\r\n" +
		"	cursor: pointer;\r\n" +
		"}\r\n" +
		"\r\n" +
		".br_lc input[type=radio] + label::before{\r\n" +
		"	content: \"\";\r\n" +
		"	position: absolute;\r\n" +
		"	top: 50%;\r\n" +
		"	left: 0;\r\n" +
		"\r\n" +
		"	-moz-box-sizing: border-box;\r\n" +
		"	box-sizing: border-box;\r\n" +
		"	display: block;\r\n" +
		"	width: 18px;\r\n" +
		"	height: 18px;\r\n" +
		"	margin-top: -9px;\r\n" +
		"\r\n" +
		"	background: rgb(255, 255, 255);\r\n" +
		"\r\n" +
		"	border: 1px solid rgb(222, 223, 216);\r\n" +
		"	border-radius: 30px;\r\n" +
		"}\r\n" +
		"\r\n" +
		".br_lc input[type=radio]:checked + label::before{\r\n" +
		"	content: \"\";\r\n" +
		"	position: absolute;\r\n" +
		"	top: 50%;\r\n" +
		"	left: 0;\r\n" +
		"\r\n" +
		"	-moz-box-sizing: border-box;\r\n" +
		"	box-sizing: border-box;\r\n" +
		"	display: block;\r\n" +
		"	width: 18px;\r\n" +
		"	height: 18px;\r\n" +
		"	margin-top: -9px;\r\n" +
		"\r\n" +
		"	background: rgb(255, 255, 255);\r\n" +
		"\r\n" +
		"	border: 1px solid rgb(94, 171, 63);\r\n" +
		"	border-radius: 30px;\r\n" +
		"}\r\n" +
		"\r\n" +
		".br_lc input[type=radio]:checked + label::after{\r\n" +
		"	content: \"\";\r\n" +
		"	position: absolute;\r\n" +
		"	top: 50%;\r\n" +
		"	left: 4px;\r\n" +
		"\r\n" +
		"	-moz-box-sizing: border-box;\r\n" +
		"	box-sizing: border-box;\r\n" +
		"	display: block;\r\n" +
		"	width: 10px;\r\n" +
		"	height: 10px;\r\n" +
		"	margin-top: -5px;\r\n" +
		"\r\n" +
		"	background: rgb(94, 171, 63);\r\n" +
		"	border-radius: 8px;\r\n" +
		"}\r\n" +
		"</style>\r\n";
	
	/**
	 * Returns the client script as a script block; the page has to include it, along with STYLE,
	 * before it calls start(). Every server round-trip it makes goes to the relative URL "lc", so
	 * the page must be served from the same path level as that handler.
	 */
	public static String getJs()
	{
		// Both suffixes append the window session name; addw suits code built with single-quoted
		// JS strings and addw2 suits the one built with double quotes (the start URL further
		// down).
		String addw = " + '&_wn=' + Galvetix.License.WindowSessionName", addw2 = " + \"&_wn=\" + Galvetix.License.WindowSessionName";
		StringBuilder sb = new StringBuilder( 2000 );
		sb.append( "<script>\r\n\t \r\n");
		// Thanks to var hoisting this test does not throw when the namespace does not exist yet;
		// the next line still replaces any existing License member.
		sb.append( "if (!Galvetix) var Galvetix = {}\r\n");
		sb.append( "\r\n");
		sb.append( "Galvetix.License = {};\r\n");
		sb.append( " \r\n");
		// ActiveX IDs tried in order only when XMLHttpRequest cannot be constructed.
		sb.append( "var MSXML_PROGID = [\r\n");
		sb.append( "	'Microsoft.XMLHTTP',\r\n");
		sb.append( "	'MSXML2.XMLHTTP.3.0',\r\n");
		sb.append( "	'MSXML2.XMLHTTP'\r\n ");
		sb.append( "];\r\n");
		sb.append( "\r\n");
		sb.append( "Galvetix.License.createXhrObject = function(){\r\n");
		sb.append( "	var xhr;\r\n");
		sb.append( "	try {\r\n");
		sb.append( "		xhr = new XMLHttpRequest();\r\n");
		sb.append( "	}\r\n");
		sb.append( "	catch (e) {\r\n");
		sb.append( "		for (var i = 0; i < MSXML_PROGID.length; i++) {\r\n");
		sb.append( "			try {\r\n");
		sb.append( "				xhr = new ActiveXObject(MSXML_PROGID[i]);\r\n");
		sb.append( "				break;\r\n");
		sb.append( "			}\r\n");
		sb.append( "			catch (e1) { }\r\n");
		sb.append( "		}\r\n");
		sb.append( "	}\r\n");
		// The finally block either returns the first object that could be created or throws if
		// none could.
		sb.append( "	finally {\r\n");
		sb.append( "		if (!xhr) {\r\n");
		sb.append( "			throw new Error(\"Could not create XMLHttpRequest object.\");\r\n");
		sb.append( "		}\r\n");
		sb.append( "\r\n");
		sb.append( "		return xhr;\r\n");
		sb.append( "	}\r\n");
		sb.append( "}\r\n");
		sb.append( "	\r\n");
		// Asynchronous GET whose response text replaces the dialog content whatever the status, so
		// a 404 body from sendError also ends up in the dialog.
		sb.append( "Galvetix.License.openPage = function( url ){\r\n");
		sb.append( "		var xmlhttp = Galvetix.License.createXhrObject();\r\n");
		sb.append( "		xmlhttp.onreadystatechange=function()\r\n");
		sb.append( "		{\r\n");
		sb.append( "			if (xmlhttp.readyState==4 )\r\n");
		sb.append( "			{\r\n");
		sb.append( "				if( xmlhttp.status==200 ){\r\n");
		sb.append( "					Galvetix.License.divModalDialog.innerHTML=xmlhttp.responseText;\r\n");
		sb.append( "				}else{\r\n");
		sb.append( "					Galvetix.License.divModalDialog.innerHTML=xmlhttp.responseText;\r\n");
		sb.append( "				}\r\n");
		sb.append( "			}\r\n");
		sb.append( "		}\r\n");
		sb.append( "		xmlhttp.open(\"GET\", url,true);\r\n");
		sb.append( "		xmlhttp.send();\r\n");
		sb.append( "};\r\n");
		sb.append( "\r\n");
		// pid is either a typed product ID or the literal 'keep', which pageActivate resolves to
		// the stored ID.
		sb.append( "Galvetix.License.agree = function(pid){\r\n");
		sb.append( "	Galvetix.License.openPage( 'lc?page=activate&name=' + Galvetix.License.licname  + '&pid=' + pid" + addw + ");\r\n");
		sb.append( "};\r\n");
		sb.append( "\r\n");
		// Trims whitespace (the try/catch covers a pid that is not a string) and accepts exactly
		// 16 characters, the same length that pageStart requires of a stored ID.
		sb.append( "Galvetix.License.checkAndAgree = function(pid){\r\n");
		sb.append( " try{pid = pid.replace(/^\\s+|\\s+$/g,\"\");}catch(k){}\r\n");
		sb.append( "	if( pid.length != 16 ){\r\n");
		sb.append( "		alert('invalid id' );\r\n");
		sb.append( "		return;\r\n");
		sb.append( "	}\r\n");
		sb.append( "	Galvetix.License.agree(pid);\r\n");
		sb.append( "}\r\n");
		sb.append( "\r\n");
		// The pid argument is not sent; the server reads the product ID that activate stored in
		// the session.
		sb.append( "Galvetix.License.getsignature = function(pid){\r\n");
		sb.append( "	Galvetix.License.openPage( 'lc?page=getsignature&name=' + Galvetix.License.licname" + addw + ");\r\n");
		sb.append( "};\r\n");
		sb.append( "\r\n");
		sb.append( "Galvetix.License.onlineactivate = function(){\r\n");
		sb.append( "	Galvetix.License.openPage( 'lc?page=onlineactivate&name=' + Galvetix.License.licname" + addw + ");\r\n");
		sb.append( "};\r\n");
		sb.append( "\r\n");
		sb.append( "Galvetix.License.forceactivate = function(){\r\n");
		sb.append( "	Galvetix.License.openPage( 'lc?page=forceactivate&name=' + Galvetix.License.licname" + addw + ");\r\n");
		sb.append( "};\r\n");
		sb.append( "\r\n");
		sb.append( "Galvetix.License.cancelforceactivate = function(){\r\n");
		// Split across two appends; the resulting URL is 'lc?page=cancelforceactivate'.
		sb.append( "	Galvetix.License.openPage( 'lc?page=cancelforce");
		sb.append("activate&name=' + Galvetix.License.licname" + addw + ");\r\n");
		sb.append( "};\r\n");
		sb.append( "\r\n");
		// Loads the download in the current window instead of through XHR, so the browser saves
		// signature.dat while the dialog content stays as it is.
		sb.append( "Galvetix.License.downloadsignature = function(){\r\n");
		sb.append( "	window.open( 'lc?page=downloadsignature&name=' + Galvetix.License.licname" + addw + ", '_self'  );\r\n");
		sb.append( "};\r\n");
		sb.append( "\r\n");
		sb.append( "Galvetix.License.activated = function(){\r\n");
		sb.append( "	Galvetix.License.openPage( 'lc?page=activated&name=' + Galvetix.License.licname" + addw + ");\r\n");
		sb.append( "};\r\n");
		sb.append( "\r\n");
		sb.append( "\r\n");
		// Turns either start button on only while the accept radio is checked; a button that the
		// server did not render is skipped.
		sb.append( "Galvetix.License.radio_accept_or_decline = function(){\r\n");
		sb.append( "	var rac = document.getElementById( \"br_lc_radio_accept\" );\r\n");
		sb.append( "	var b = document.getElementById( \"br_lc_start_activate1\" );\r\n");
		sb.append( "	if( b != null ){\r\n");
		sb.append( "		b.disabled = ( rac.checked == false );\r\n");
		sb.append( "	}\r\n");
		sb.append( "	b = document.getElementById( \"br_lc_start_activate2\" );\r\n");
		sb.append( "	if( b != null ){\r\n");
		sb.append( "		b.disabled = ( rac.checked == false );\r\n");
		sb.append( "	}\r\n");
		sb.append( "}\r\n");
		sb.append( "\r\n");
		// Called from the upload iframe through window.parent; it does nothing if the current
		// fragment has no br_lc_message div.
		sb.append( "Galvetix.License.showmessage = function(message ){\r\n");
		sb.append( "	var msg = document.getElementById( \"br_lc_message\" );\r\n");
		sb.append( "	if( msg == null ){\r\n");
		sb.append( "		return;\r\n");
		sb.append( "	}\r\n");
		sb.append( "	msg.style.visibility='visible';\r\n");
		sb.append( "	msg.innerHTML = message;\r\n");
		sb.append( "}\r\n");
		sb.append( "\r\n");
		// Hides all three divs and empties the dialog, then calls the callback given to start with
		// a strict boolean, so a missing argument becomes false.
		sb.append( "Galvetix.License.close = function(completed){\r\n");
		sb.append( "    if( Galvetix.License.divModalDialog == null ){\r\n");
		sb.append( "		return;\r\n");
		sb.append( "	}\r\n");
		sb.append( "	Galvetix.License.divModalBackground.className = \"br_lc_invisible\";\r\n");
		sb.append( "	Galvetix.License.divModalFrame.className = \"br_lc_invisible\";\r\n");
		sb.append( "	Galvetix.License.divModalDialog.className = \"br_lc_invisible\";\r\n");
		sb.append( "	Galvetix.License.divModalDialog.innerHTML = \"\";\r\n");
		sb.append( "	if( Galvetix.License.closed != null ){\r\n");
		sb.append( "		Galvetix.License.closed( completed == true );\r\n");
		sb.append( "	}\r\n");
		sb.append( "}\r\n");
		sb.append( "	\r\n");
		sb.append( "	\r\n");
		// Builds the background, frame and dialog divs only on the first call and reuses them
		// afterwards, then stores the name and callback. With no msg it loads the start page at
		// once; otherwise it shows msg with an OK button that loads the start page.
		sb.append( "Galvetix.License.start = function( name, fin, msg, windowSessionName ){\r\n");
		sb.append( "	    if( windowSessionName ){\r\n");
		sb.append( "	    	Galvetix.License.WindowSessionName = windowSessionName;\r\n");
		sb.append( "	    }\r\n");
		sb.append( "	    if( Galvetix.License.divModalDialog == null ){\r\n");
		sb.append( "			var ebody = document.getElementsByTagName('body')[0];\r\n");
		sb.append( "			var br_lc_modaldialog_background = document.createElement('div');\r\n");
		sb.append( "			ebody.appendChild(br_lc_modaldialog_background);\r\n");
		sb.append( "			var br_lc_modaldialog_frame = document.createElement('div');\r\n");
		sb.append( "			ebody.appendChild( br_lc_modaldialog_frame );\r\n");
		sb.append( "			var br_lc_modaldialog = document.createElement('div');\r\n");
		sb.append( "			br_lc_modaldialog_frame.appendChild( br_lc_modaldialog );\r\n");
		sb.append( "			Galvetix.License.divModalDialog = br_lc_modaldialog;\r\n");
		sb.append( "			Galvetix.License.divModalBackground = br_lc_modaldialog_background;\r\n");
		sb.append( "			Galvetix.License.divModalFrame = br_lc_modaldialog_frame;\r\n");
		sb.append( "		}\r\n");
		sb.append( "		Galvetix.License.divModalBackground.className = \"br_lc_modaldialog_background\";\r\n");
		sb.append( "		Galvetix.License.divModalDialog.className = \"br_lc_modaldialog\";\r\n");
		sb.append( "		Galvetix.License.divModalFrame.className = \"br_lc_modaldialog_frame\";\r\n");
		sb.append( "        Galvetix.License.licname = name;		\r\n");
		sb.append( "		Galvetix.License.closed = fin;\r\n");
		sb.append( "		Galvetix.License.completed = false;\r\n");
		sb.append( "		if( msg  == null || msg.length == 0 ){\r\n");
		sb.append( "			Galvetix.License.openPage( \"lc?page=start&name=\" + Galvetix.License.licname");
		sb.append(addw2 + " );  \r\n");
		sb.append( "		}else{\r\n");
		// The OK handler's URL embeds name and the window session name, which are read when this
		// HTML is built.
		sb.append( "			Galvetix.License.divModalDialog.innerHTML = \"<div style=\\\"text-align:center;\\\" ><p class=\\\"br_lc\\\" >\" + msg + \"</p><p class=\\\"br_lc\\\" ><input type=\\\"button\\\" class=\\\"br_lc\\\" value=\\\"OK\\\" onclick=\\\"Galvetix.License.openPage( 'lc?page=start&name=\" + name");
		sb.append( " + \"&_wn=\" + Galvetix.License.WindowSessionName + \"')\\\" /></p></div>\";\r\n");
		sb.append( "		}	\r\n");
		sb.append( "};\r\n");
		// Starts empty, so '&_wn=' is sent with an empty value until start() receives a window
		// session name.
		sb.append( "Galvetix.License.WindowSessionName = '';\r\n" );
		sb.append( "</script>\r\n");
		return sb.toString();
	}
	
	/**
	 * Set from the "name" parameter in exec; it forms part of every session key and of the upload
	 * URL.
	 */
	protected String licname = "";
	/**
	 * Window-session parameter of the current request; it is copied into the iframe URL and the
	 * upload form so that those requests reach the same window session.
	 */
	private String _wn = "";
	/**
	 * Bundle for lang; it is null when loading failed.
	 */
	protected ResourceBundle rb;
	

	public String getLanguage(){ 
		return lang;
	}
	
	/**
	 * Holds the hmLang lock around initResourceBundle, which takes the same lock again (allowed
	 * because monitors are reentrant). The value is saved under licname + ".licbean.lang", the key
	 * exec reads using the name parameter, so licname must already be set for it to have any
	 * effect.
	 */
	public void setLanguage( String s ){
		synchronized( hmLang ){ 
			if( LANG_EN_ONLY ){
				s = "en";
			}
			lang = s;
			initResourceBundle();
			setSessionValue(licname + ".licbean.lang", s);
		}
	}
	
	/**
	 * When a key is missing, or rb is null (the NullPointerException is caught), returns the key
	 * in brackets, e.g. "brlc.TITLE" becomes "[brlc.TITLE]".
	 */
	public String getMessage( String key ){
		String s = null;
		try{ s = rb.getString( key );}catch( Exception e ){}
		if( s == null ){
			s = '[' + key + ']';	
		}
		return s;
	}
	
	/**
	 * Looks up "brlc.LICENSE_STATUS" followed by the numeric status; for status 14 with no such
	 * key the result is the UNKNOWN message followed by "(14)".
	 */
	public String getLicenseStatusMessage( LicenseStatus lcs ){
		short status = lcs.lc.getStatus();
		String key = "brlc.LICENSE_STATUS" + status;
		String s = null;
		try{ s = rb.getString( key ); }catch( Exception e ){}
		if( s == null ){
			s = getMessage( "brlc.LICENSE_STATUS_UNKNOWN" ) + "(" + status + ")";
		}
		
		return s;
	}
	
	/**
	 * Static version for callers that have no bean: it uses the shared cache for the given
	 * language and throws IllegalArgumentException only when no bundle can be loaded for it.
	 */
	public static String getLicenseStatusString( short status, String lang ) throws IllegalArgumentException{
		ResourceBundle _rb;
		synchronized( hmLang ){
		    _rb = (ResourceBundle)hmLang.get( lang );
		    if( _rb == null ){
			    try{
			        _rb
			            = ResourceBundle.getBundle("com.galvetix.license.form.brlcmsg", 
			            		new Locale( lang ) );
			        hmLang.put( lang, _rb );
			    }catch( java.lang.Exception e ){}
		    }
	    }
		// Checked after the lock is released; a failed load is never cached, so each call for that
		// language tries getBundle again.
		if( _rb == null ){
			throw new IllegalArgumentException( "Unknown Language:" + lang );
		}
		String key = "brlc.LICENSE_STATUS" + status;
		String s = null;
		try{ s = _rb.getString( key ); }catch( Exception e ){}
		if( s != null ){
			return s;
		}
		// Fallback order: the status-specific key, then the UNKNOWN key with the status appended,
		// then the fixed English text below.
		key = "brlc.LICENSE_STATUS_UNKNOWN";
		try{ s = _rb.getString( key ); }catch( Exception e ){}
		if( s == null ){
			return "Unknown License Status (" + status + ")";
		}
		return s + "(" + status + ")";
	}

	/**
	 * Steps in order: language, license lookup, status check, start page, session guard, dispatch.
	 * Every path shown returns false.
	 */
	@Override
	public boolean exec()  throws IOException{ 
		
		_wn = getWindowNameParam();
		// Reads the language saved by setLanguage, using the raw name parameter before licname is
		// assigned.
		lang = (String)getSessionValue(getParam( "name", "" ) + ".licbean.lang");
		if( LANG_EN_ONLY ){
			lang = "en";
		}else if(lang == null || lang.length() == 0){
			lang = "en";
		}
		initResourceBundle();
		
		licname = getParam( "name" );
		LicenseStatus lc = getLicenseStatus( licname );
		if( lc == null ){
			sendError( HttpServletResponse.SC_NOT_FOUND );
			return false;
		}
		
		String page = getParam( "page" );
		// "activated" is the only page that skips checkStatus; for every other page a failed check
		// ends in 404.
		if( !"activated".equals( page ) ){
			boolean checkresult = lc.checkStatus( this );
	        if( checkresult == false){
	            // show error
	            sendError( HttpServletResponse.SC_NOT_FOUND );
	            return false;
	        }
		}
        
		// start must come before the session guard, because pageStart is what writes the value
		// that the guard checks.
		if("start".equals(page))
		{
			// Creates the window session on the first request for this window name, so later steps
			// can use it.
			if( isWindowSessionNameString( _wn ) ){
				getWindowSession(_wn, true );
			}
	        return pageStart(lc,null);
        }
		

		// Any page other than start and activated is refused until a start page for this same
		// license has been rendered in this session.
		String name = (String) getSessionValue(SESSIONKEY + licname);
		if(!licname.equals(name)){
			sendError( HttpServletResponse.SC_NOT_FOUND );
        	return false;
        }
        
		if("activate".equals(page)){
			return pageActivate(lc,null);
		}
		if("onlineactivate".equals(page)){
			return onlineActivate( lc);
		}
		if("getsignature".equals(page)){
			return getSignature( lc ); 
        }
		if("forceactivate".equals(page)){
			return forceactivate( lc); 
        }
		if("cancelforceactivate".equals(page)){
			return cancelforceactivate( lc); 
        }
		if("downloadsignature".equals(page)){
			return downloadsignature( lc ); 
        }
		if("selectlicensefile".equals(page)){
			return pageSelectLicenseFile( lc, null );
        }
		if("uploadlicense".equals(page)){
			return pageUploadLicense( lc );
        }
		if("activated".equals(page)){
			return pageActivated( lc );
        }

    	// An unknown or missing page parameter also ends in 404.
    	sendError( HttpServletResponse.SC_NOT_FOUND );
    	return false; 
	}

	/**
	 * First page of the dialog. It clears any stored product ID, then offers a field for a new ID,
	 * a button to keep the current one, or both, as LicenseStatus decides; a EULA, if present,
	 * must be accepted first. The message argument is shown above the options.
	 */
	public boolean pageStart( LicenseStatus lcs, String message  )  throws IOException{ 
		writeHeader();
		// Clearing here means onlineactivate, forceactivate and downloadsignature cannot reuse an
		// ID from an earlier attempt until activate stores one again.
		removeProcessingPID();
		
		HttpServletResponse response = getResponse();
		PrintWriter out = response.getWriter();
		
		boolean bNew = lcs.enabledTextForNewProductIDAndAgreeButton( this );
		boolean bKeep = lcs.enabledAgreeButtonToKeepTheSameProductID( this );
		// With neither option enabled the session key at the end is never written, so later pages
		// for this license keep returning 404.
		if( bNew == false && bKeep == false ){
			LicenseClient.logger.error( "LicenseBean.pageStart(). bNew=false; bKeep=false;" );
			showError( "Status Error 50" );
			return false;
		}
		
		writeMessage(message);
	
		// When a EULA is shown, both buttons start disabled, and radio_accept_or_decline enables
		// them once accept is checked; the decline radio starts checked.
		String disabled = "";
		String eula = lcs.showEula( this );
		if( eula != null && eula.length() > 0 ){
			out.write( "<p class=\"br_lc\" ><textarea readonly=\"readonly\" wrap=\"VIRTUAL\" >" );
			out.write( HtmlUtil.escape( eula ) );
			out.write( "</textarea></p>" );

			out.write( "<p class=\"br_lc\" >" );
			out.write( "<input type=\"radio\" name=\"br_lc_radio\" id=\"br_lc_radio_accept\" value=\"br_lc_radio_accept\" onchange=\"Galvetix.License.radio_accept_or_decline()\"  />" );
			out.write( "<label for=\"br_lc_radio_accept\">" );
			out.write( getMessage( "brlc.ACCEPT_LICENSE" ) );
			out.write( "</label>" );
			out.write( "&nbsp;&nbsp;<input type=\"radio\" name=\"br_lc_radio\" id=\"br_lc_radio_decline\" value=\"br_lc_radio_accept\" onchange=\"Galvetix.License.radio_accept_or_decline()\" checked=\"checked\"  />" );
			out.write( "<label for=\"br_lc_radio_decline\">" );
			out.write( getMessage( "brlc.DECLINE_LICENSE" ) );
			out.write( "</label>" );
			disabled = " disabled=\"true\" ";
		}

		if( bNew ){
			out.write( "<p class=\"br_lc\" >" );
			out.write( getMessage( "brlc.ENTER_PRODUCTID" ) );
			out.write( "&nbsp;<input type=\"text\" name=\"pid\" id=\"bre_lc_pid\" value=\"\" />&nbsp;<input type=\"button\" class=\"br_lc\" onclick=\"Galvetix.License.checkAndAgree( document.getElementById( 'bre_lc_pid' ).value )\" value=\"" + getMessage( "brlc.START_NEW_ACTIVATION" ) + "\" id=\"br_lc_start_activate1\" "+ disabled + " /></p>" );
		}

		if( bKeep ){
			// Prefers the client's current ID and falls back to pidOld; an ID that is not exactly
			// 16 characters hides the keep option.
			String pid = lcs.lc.getProductID();
			if( pid == null || pid.length() <= 0 ){
				if( lcs.pidOld != null && lcs.pidOld.length() > 0 ){
					pid = lcs.pidOld;
				}
			}
			if( pid != null && pid.length() != 16 ){
				pid = null;
			}
			
			if( pid != null ){
				out.write( "<p class=\"br_lc\" >" );
				out.write( getMessage( "brlc.KEEP_PID" ) );
				out.write( "<br />(ID:" );
				// Shows only the end of the ID: for a 16-character ID, substring(6) prints the
				// last 10 characters.
				out.write( pid.substring( 6 ) );
				
				out.write( ")</p><p class=\"br_lc\" ><input type=\"button\" class=\"br_lc\" onclick=\"");
				out.write( "Galvetix.License.agree( 'keep' )\" value=\"" + getMessage( "brlc.START_REACTIVATION" ) + "\" id=\"br_lc_start_activate2\" "+ disabled + " /></p>" );
			}
		}
		
		// Written only after the page has rendered successfully; exec's session guard relies on
		// it.
		setSessionValue( SESSIONKEY + lcs.name, lcs.name );
		return false; 
	}

	/**
	 * Resolves the product ID ("keep" uses the current ID or else pidOld; anything else must pass
	 * checkProductId), stores it in the session for the next step, and offers the activation
	 * buttons. On failure it shows the start page again with a message, which also clears the
	 * stored ID.
	 */
	public boolean pageActivate( LicenseStatus lcs,String message )  throws IOException{ 
		HttpServletResponse response = getResponse();
		String pid = getParam( "pid" );
		boolean isKeep = "keep".equals( pid );
		if( false == isKeep ){
			if( false == lcs.lc.checkProductId( pid ) ){
				return pageStart( lcs, "Invalid Product ID" );
			}
		}else{
			pid = lcs.lc.getProductID();
			if( pid == null || pid.length() <= 0 ){
				if( lcs.pidOld == null || lcs.pidOld.length() <= 0 ){
					return pageStart( lcs, "Product ID is not found." );
				}
				pid = lcs.pidOld;
			}
		}
		setProcessingPID( pid );
		
		writeHeader();
		writeMessage( message );
		
		PrintWriter out = response.getWriter();
		out.write( "<p class=\"br_lc\" >" );
		// The message key depends on the activation type, e.g. type 2 reads
		// "brlc.ABOUT_ACTIVATE2".
		out.write( getMessage( "brlc.ABOUT_ACTIVATE" + lcs.activationType ) );
		out.write( "</p>" );
		
		out.write( "<p class=\"br_lc\" >" );
		// Types 1 and 2 offer both online and offline (signature file) activation; any other type
		// offers a single button that uses the online path.
		if( lcs.activationType == 1 
				|| lcs.activationType == 2 ){
			out.write( "<input type=\"button\"  class=\"br_lc\" value=\"" + getMessage( "brlc.ONLINE_ACTIVATE" ) + "\" onclick=\"Galvetix.License.onlineactivate()\" />" );
			out.write( "&nbsp;<input type=\"button\" class=\"br_lc\" value=\"" + getMessage( "brlc.OFFLINE_ACTIVATE" ) + "\" onclick=\"Galvetix.License.getsignature()\" />" );
		}else{
			out.write( "<input type=\"button\"  class=\"br_lc\" value=\"" + getMessage( "brlc.ACTIVATE" ) + "\" onclick=\"Galvetix.License.onlineactivate()\" />" );
		}
		out.write( "</p>" );
		return false; 
	}
	
	/**
	 * Reads the product ID stored by pageActivate, checks it again, and activates with the force
	 * flag false; the third argument is true only for activation type 1. Status 15 leads to the
	 * force page, status 14 back to start with the network message, and a client that is still
	 * disabled back to start with its status text. Success calls lcs.activated and then shows the
	 * result page.
	 */
	public boolean onlineActivate( LicenseStatus lcs )  throws IOException{ 
		
		String pid = getProcessingPID();
		if( false == lcs.lc.checkProductId( pid ) ){
			LicenseClient.logger.error( "LicenseBean.onlineactivate(). invalid pid=" + pid );
			showError( "Status Error 52" );
			return false;
		}
		lcs.lc.activate( pid, false, lcs.activationType == 1, lcs.currentVer );
		if( lcs.lc.getStatus() == 15 ){
			return pageTryForce( lcs );
		}
		
		if( lcs.lc.getStatus() == 14 ){
			return pageStart( lcs, getMessage( "brlc.NETWORK_ERROR" ) );
		}
		
		if( false == lcs.lc.enabled() ){
			return pageStart( lcs, getLicenseStatusMessage( lcs ) );
		}
		lcs.activated( this );
		return pageActivated( lcs );
	}
	
	/**
	 * Offline step: a link that downloads the signature, plus an iframe holding the upload form.
	 * The name and window parameters are HTML-escaped because they sit inside the src attribute.
	 */
	private boolean getSignature( LicenseStatus lcs ) throws IOException{
		
		writeHeader();
		writeMessage( "" );
		
		HttpServletResponse response = getResponse();
		PrintWriter out = response.getWriter();

		out.write( "<p class=\"br_lc\" >" );
		out.write( "<a href=\"javascript:Galvetix.License.downloadsignature();\" style=\"text-decoration:underline;\" >" +getMessage( "brlc.DOWNLOAD_SIGNATURE" ) + "</a>" );
		out.write( "</p>" );
		out.write( "<hr />" );
		out.write( "<p class=\"br_lc\" >" );
		out.write( getMessage( "brlc.UPLOAD_LICENSE" ) );
		out.write( "</p>" );
		out.write( "<iframe class=\"br_lc_iframe\" src=\"lc?page=selectlicensefile&name=" );
		out.write( HtmlUtil.escape( licname ) );
		if( _wn != null ){
			out.write( "&_wn=" );
			out.write( HtmlUtil.escape( _wn ) );
		}
		out.write( "\"></iframe> " );
		return false;
	}

	/**
	 * Reached only when activate left status 15; any other status gives an error. The page offers
	 * to force activation or to cancel.
	 */
	public boolean pageTryForce( LicenseStatus lcs ) throws IOException{ 
		
		if( lcs.lc.getStatus() != 15 ){
			showError( "Status Error 53" );
			return false;
		}
		
		writeHeader();
		HttpServletResponse response = getResponse();
		writeMessage( getMessage( "brlic.MULTIPLE_INSTALLATION" ) );
		
		PrintWriter out = response.getWriter();
		out.write( "<p class=\"br_lc\" >" );
		out.write( getMessage( "brlc.TRY_FORCE_ACTIVATE" ) );
		out.write( "</p>" );

		out.write( "<p class=\"br_lc\" >" );
		out.write( "<input type=\"button\" class=\"br_lc\" value=\"" + getMessage( "brlc.ACTIVATE_FORCE" ) + "\" onclick=\"Galvetix.License.forceactivate()\" />" );
		out.write( "&nbsp;<input type=\"button\" class=\"br_lc\" value=\"" + getMessage( "brlc.CENCEL_ACTIVATE_FORCE" ) + "\" onclick=\"Galvetix.License.cancelforceactivate()\" />" );
		out.write( "</p>" );
		return false; 
	}

	/**
	 * On success the header's close link passes true, so the page's callback learns that
	 * activation completed. The Close button at the bottom passes true on both branches.
	 */
	public boolean pageActivated( LicenseStatus lcs ) throws IOException{ 
		HttpServletResponse response = getResponse();
		PrintWriter out = response.getWriter();
		
		if( lcs.lc.enabled() ){
			writeHeader( true );
			out.write( "<p class=\"br_lc\" >" );
			out.write( getMessage( "brlc.ACTIVATION_OK" ) );
			out.write( "</p>" );
			
			String licensemessage = lcs.showLicenseInfo( this );
			if( licensemessage != null && licensemessage.length() > 0 ){
				out.write( "<p class=\"br_lc\" >" );
				out.write( licensemessage );
				out.write( "</p>" );
			}
			
			int days = lcs.lc.getDaysUntilExpire();
			// A negative day count leaves out the expiration line.
			if( days >= 0 ){
				out.write( "<p class=\"br_lc\" >" );
				out.write( "Days until expiration : " );
				out.write( String.valueOf( days ) );
				out.write( "</p>" );
			}
		}else{
			writeHeader();
			out.write( getLicenseStatusMessage( lcs ) );
		}
		
		out.write( "<p class=\"br_lc\" >" );
		out.write( "<input type=\"button\" class=\"br_lc\" value=\"Close\" onclick=\"Galvetix.License.close(true)\" />" );
		out.write( "</p>" );
		return false;
	}
	
	/**
	 * Same sequence as onlineActivate, except that activate is called with the force flag set to
	 * true.
	 */
	public boolean forceactivate( LicenseStatus lcs )  throws IOException{ 
		String pid = getProcessingPID();
		if( false == lcs.lc.checkProductId( pid ) ){
			LicenseClient.logger.error( "LicenseBean.onlineactivate(). invalid pid=" + pid );
			showError( "Status Error 55" );
			return false;
		}
		lcs.lc.activate( pid, true, lcs.activationType == 1, lcs.currentVer );
		if( lcs.lc.getStatus() == 15 ){
			return pageTryForce( lcs );
		}
		
		if( lcs.lc.getStatus() == 14 ){
			return pageStart( lcs, getMessage( "lic.NETWORK_ERROR" ) );
		}
		
		if( false == lcs.lc.enabled() ){
			return pageStart( lcs, getLicenseStatusMessage( lcs ) );
		}
		lcs.activated( this );
		return pageActivated( lcs );
	}
	
	/**
	 * Resets the client status and starts the dialog again; pageStart also drops the stored
	 * product ID.
	 */
	public boolean cancelforceactivate( LicenseStatus lcs )  throws IOException{ 
		lcs.lc.resetStatus();
		return pageStart( lcs , null );
	}
	
	/**
	 * Sends the signature for the stored product ID as the file signature.dat, encoded with
	 * LicenseClient.ACTIVATE_ENCODE. The request is a window navigation rather than XHR, so an
	 * invalid ID gets a 404 status instead of an HTML fragment.
	 */
	public boolean downloadsignature( LicenseStatus lcs )  throws IOException{ 
		String pid = getProcessingPID();
		if( false == lcs.lc.checkProductId( pid ) ){
			LicenseClient.logger.error( "LicenseBean.downloadsignature(). invalid pid=" + pid );
			sendError( HttpServletResponse.SC_NOT_FOUND );
			return false;
		}
		
		String sygnature = lcs.lc.getSygnature( pid, lcs.activationType == 1, lcs.currentVer );
		
		HttpServletResponse response = getResponse();
		
		HttpUtil.downloaded( 
				response, sygnature.getBytes( LicenseClient.ACTIVATE_ENCODE ), "signature.dat", "application/x-compress" );
		return false; 
	}
	
	/**
	 * Writes a complete HTML document for the iframe: a multipart form that posts the file back to
	 * "lc" as page=uploadlicense, with the name and window session name in hidden fields. Any
	 * message is passed to the parent dialog's showmessage inside a single-quoted JS string.
	 */
	public boolean pageSelectLicenseFile( LicenseStatus lcs , String message )  throws IOException{ 
		HttpServletResponse response = getResponse();
		PrintWriter out = response.getWriter();
		out.write( "<html><head>" );
		
		if( message != null && message.length() > 0 ){
			out.write( "<script>window.parent.Galvetix.License.showmessage('" );
			out.write( message );
			out.write( "');</script>" );
		}
		out.write( "</head><body>" );
		
		out.write( "<form name=f action=\"lc\" method=\"POST\"   enctype=\"multipart/form-data\"  >" );
		out.write( "<input type=\"hidden\" name=\"name\" value=\"" + HtmlUtil.escape( licname ) + "\"  />" );
		if( _wn != null ){
			out.write( "<input type=\"hidden\" name=\"_wn\" value=\"" + HtmlUtil.escape( _wn ) + "\"  />" );
		}
		out.write( "<input type=\"hidden\" name=\"page\" value=\"uploadlicense\"  />" );
		out.write( "<input type=\"file\"  class=\"br_lc_file\" name=\"file\"  />" );
		out.write( "&nbsp;<input type=\"submit\"  class=\"br_lc\" value=\"" + getMessage( "brlc.UPLOAD" ) + "\"  />" );
		out.write( "</p>" );
		out.write( "</body></html>" );
		return false; 
	}
	
	/**
	 * Rejects a missing or empty upload, or one named signature.dat (the file this dialog hands
	 * out), by showing the form again with a message. Otherwise it decodes the bytes with
	 * ACTIVATE_ENCODE and activates offline; a client that is still disabled shows its status
	 * through the form page.
	 */
	public boolean pageUploadLicense( LicenseStatus lcs ) throws IOException{ 
		FileData data = getFileDataParam( "file" );
				
		byte[] d;
		if( data == null || (d = data.getData()) == null || d.length == 0
				|| "signature.dat".equals( data.getFileName() )	){
			return pageSelectLicenseFile( lcs, getMessage( "brlc.INVALID_UPLOAD_FILE" ) );
		}
		
		String licensestr = new String( d , LicenseClient.ACTIVATE_ENCODE ) ;
		lcs.lc.offlineActivate( licensestr );
		
		if( false == lcs.lc.enabled() ){
			return pageSelectLicenseFile( lcs, getLicenseStatusMessage( lcs ) );
		}
		
		lcs.activated( this );
		
		HttpServletResponse response = getResponse();
		PrintWriter out = response.getWriter();
		
		// Makes the parent dialog request page=activated, which replaces the dialog content with
		// the result page.
		out.write( "<script>window.parent.Galvetix.License.activated()" );
		out.write( "</script>" );
		
		return false; 
	}
	
	
	/**
	 * The stored product ID lives under licname + ".licbean.pcspid", so each license name in a
	 * session has its own slot.
	 */
	private void removeProcessingPID(){
		removeSessionValue(licname + ".licbean.pcspid");
	}
	
	private void setProcessingPID( String pid ){
		setSessionValue(licname + ".licbean.pcspid", pid);
	}
	
	private String getProcessingPID(){
		return (String)getSessionValue(licname + ".licbean.pcspid");
	}

	/**
	 * Always writes the br_lc_message div, even when it is empty and hidden, so that showmessage
	 * can fill it in later.
	 */
	protected void writeMessage( String message ) throws IOException{
		HttpServletResponse response = getResponse();
		PrintWriter out = response.getWriter();
		if( message != null && message.length() != 0 ){
			out.write( "<div id=\"br_lc_message\" >" );
			out.write( message );
			out.write( "</div>" );
		}else{
			out.write( "<div id=\"br_lc_message\" style=\"visibility: hidden;\" >" );
			out.write( "</div>" );
		}
	}
	
	/**
	 * The close link passes no argument, so the callback receives false.
	 */
	protected void writeHeader() throws IOException{
		writeHeader( false );
	}
	
	/**
	 * completed chooses close(true), which passes completed=true to the closed callback.
	 */
	protected void writeHeader( boolean completed ) throws IOException{
		HttpServletResponse response = getResponse();
		PrintWriter out = response.getWriter();
		out.write( "<h1>" );
		out.write( getMessage( "brlc.TITLE" ) );
		out.write( "</h1>" );
		if( completed ){
			out.write( "<div class=\"close\" ><a href=\"javascript:Galvetix.License.close(true)\" >" );
		}else{
			out.write( "<div class=\"close\" ><a href=\"javascript:Galvetix.License.close()\" >" );
		}
		out.write( getMessage( "brlc.CLOSE" ) );
		out.write( "</a></div>" );
		out.write( "<br />" );
	}
	
	/**
	 * Flushes and closes the writer, so nothing can be added to this response afterwards; every
	 * caller returns straight after.
	 */
	public void showError( String message ) throws IOException{
		HttpServletResponse response = getResponse();
		PrintWriter out = response.getWriter();
		out.write( "Error : " + message );
		out.write( "<div class=\"close\" ><a href=\"javascript:Galvetix.License.close()\" >" );
		out.write( getMessage( "brlc.CLOSE" ) );
		out.write( "</a></div>" );
		out.flush();
		out.close();
	}
}
