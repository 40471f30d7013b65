/*
 * Ant task that mirrors schema files listed on a web index page into a local directory tree.
 * execute reads the index at the base URL plus /ws and collects url-to-caption pairs. Each url
 * that passes the optional filter and extension check is downloaded, given a JAXB package binding,
 * and has its .gx schema references rewritten to .xsd. Results go into externalMap, keyed by
 * absolute path. oldFileMap, filled from the existing tree first, decides whether each file is
 * created, rewritten or kept. Files absent from the new set are deleted, then empty directories.
 */
package com.talvobex.pc.dm.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class GXDownloadTask extends Task {

	/**
	 * Directories with exactly this name are not loaded into oldFileMap, so their files are never
	 * compared or deleted by the old-file pass.
	 */
	private static final List<String> _DIR_SKIP = Arrays.asList(".svn");
	private static final List<String> _EXTENSIONS = Arrays.asList("gx", "xsd", "wsdl");
	/**
	 * For example schemaLocation="common/types.gx" becomes schemaLocation="common/types.xsd"; the
	 * group is greedy.
	 */
	private static final Pattern _XSD_REGEX = Pattern.compile("schemaLocation=\"(.*).gx\"");
	private static final String _XSD_RESULT = "schemaLocation=\"$1.xsd\"";
	/**
	 * Matches lines such as caption: 'Orders', url: 'ws/orders.gx'. Group 1 is the caption and
	 * group 2 the url path that readUrl appends to the base URL.
	 */
	private static final Pattern _INDEX_REGEX = Pattern.compile(".*caption: '(.*)', url: '(.*)'.*");
	private static final String _LOGTAG = "GWDownloadTask - ";
	private static Logger _LOG = MigrationLog.UTIL;
	
	/**
	 * Absolute path to text of every file found under the output dir before this run.
	 */
	private Map<String, String> oldFileMap = new HashMap<String, String>();	
	/**
	 * Absolute path to processed content of every file downloaded in this run; old paths missing
	 * here are deleted at the end.
	 */
	private Map<String, String> externalMap = new HashMap<String, String>();
	
	private String _baseURL;
	private File _baseOutDir;
	private Pattern _filter;
	private Integer _maxXSDSize = 1024;
	private String _newPackage;
	private String _replacePackage;
	
	public void setUrl(String baseURL) {
		_baseURL = baseURL;
	}
	
	public void setOutputDir(File baseOutDir) {
		_baseOutDir = baseOutDir;
	}
	
	public void setMaxXSDSize(int maxXSDSize) {
		_maxXSDSize = maxXSDSize;
	}
	
	public void setFilter(String filter) {
		if(filter != null) {
			_filter = Pattern.compile(filter);
		}
	}
	
	public void setNewPackage(String newPackage) {
		_newPackage = newPackage;
	}
	
	public void setReplacePackage(String replacePackage) {
		_replacePackage = replacePackage;
	}
	
	public void execute() throws BuildException {
		
		initialize();
		_LOG.info(_LOGTAG + "Process starting");
		// A non-200 status or an I/O failure makes readUrl throw BuildException, which ends the
		// task.
		String buf = readUrl("ws");
        if (buf == null) {
        	throw new BuildException("Unable to load index page");
        }
        
        if(_LOG.isDebugEnabled()) {
        	_LOG.debug(_LOGTAG + "buf: " + buf);
        }
        
      	Map<String, String> files = parseFileList(buf);
      	
      	if(_LOG.isDebugEnabled()) {
      		for(String file : files.values()) {      		
      			_LOG.debug(_LOGTAG + "schema: " + file);
      		}
      	}
		
		// Existing files must be loaded before the loop so each download can be compared with what
		// is on disk.
		loadMap();
		
		
		for(String path : files.keySet()) {
									
			if(_filter != null && !_filter.matcher(path).matches()) {
				continue;
			}
			
			String fileName = files.get(path);
			
			if(!validExtension(fileName)) {
				continue;
			}			
			
			// target xsd file
			File file = new File(_baseOutDir, path.replace("?", ".").replaceAll(".gx$", ".xsd"));					
			
			// The canonical-path check stops url paths containing .. from placing files outside
			// the output dir.
			if(!isUnderBaseOutDir(file)) {
				_LOG.warn(_LOGTAG + "process(), skipping path outside output dir, " + path);
				continue;
			}
			
			String content = process(readUrl(path), path);

			// If no content was produced move to next one.
			if (content == null) continue;
			
			if(_LOG.isDebugEnabled()) {
				_LOG.debug(_LOGTAG + "process(), url, " + path);
				_LOG.debug(_LOGTAG + "process(), file name, " + fileName);
				_LOG.debug(_LOGTAG + "process(), full path, " + file);
				_LOG.debug(_LOGTAG + "process(), xsd head, " + content.substring(0, 200));  	
			}
			
			// Recording the content also yields the absolute-path key that oldFileMap uses, so the
			// two maps line up.
			String externalMapKey = addContentToExternalMap(content, file);
			
														
			boolean exists = oldFileMap.containsKey(externalMapKey);
			
			if(exists) {
				
				if(filesDiffer(externalMapKey)) {
					refreshFile(externalMapKey);
				}
				else {
					if(_LOG.isDebugEnabled()) {
	              		_LOG.debug(_LOGTAG + "process(), keeping old file, " + externalMapKey);
					}
				}
			}
			else {
				// A write failure is logged inside createFile and the loop moves on.
				createFile(content, file);
			}														
		}
		
		
        // remove old files if necessary
        Set<Entry<String, String>> oldEntries = oldFileMap.entrySet();
        // Every pre-existing file not produced in this run is deleted, including non-schema files
        // and ones skipped by the filter or the extension check.
        for(Entry<String, String> oldFileEntry : oldEntries) {
        	
        	if(!externalMap.containsKey(oldFileEntry.getKey())) {
        		String msg = "old file " + oldFileEntry.getKey() + ", will be removed";
          		_LOG.warn(_LOGTAG + "process() " + msg);
          		removeFile(oldFileEntry.getKey());
        	}
        	
        }
        
        // Runs after the deletions so that directories they emptied can also go.
        removeLoop(_baseOutDir);
        
		_LOG.info(_LOGTAG + "Process exiting");
		
	}
	
	private void initialize() throws BuildException {
        
        if(_baseURL == null || _baseOutDir == null) {
        	String msg = _LOGTAG + "Init a null Property _baseURL: " + _baseURL + 
        		" _baseOutDir: " + _baseOutDir;
        	_LOG.error(msg);
        	throw new BuildException(msg);
        }
        
        _LOG.info(_LOGTAG + "base url : [" + _baseURL + "]");
		_LOG.info(_LOGTAG + "output dir : [" + _baseOutDir + "]");
		_LOG.info(_LOGTAG + "max XSD size : [" + _maxXSDSize + "]");
	
	}
        
    
	private boolean isUnderBaseOutDir(File file) {
		try {
			String base = _baseOutDir.getCanonicalPath();
			// The trailing separator stops a sibling such as out2 from passing as lying under out.
			if(!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}
		catch(IOException ioEx) {
			// A path that cannot be canonicalized is treated as outside and skipped.
			return false;
		}
	}
	
	private boolean validExtension(String fileName){
				
		// An empty caption is rejected. Otherwise the text after the last dot must be gx, xsd or
		// wsdl, so Orders.gx passes, and a caption without a dot is compared whole.
		if((fileName.equals("")) || (fileName == null)){
			return false;
		}		
		
		String[] splits = fileName.split("\\.");
		return _EXTENSIONS.contains(splits[splits.length - 1]);

	}
		
	
	/**
	 * Overwrites the file at the absolute path with the new content in the platform default
	 * charset; a failure is logged, not rethrown.
	 */
	private void refreshFile(String name) {
		
		if(_LOG.isDebugEnabled()) {
			_LOG.debug(_LOGTAG + " refreshFile(), " + name);
		}
		
    	String newContent = externalMap.get(name);
		FileOutputStream newFile = null;
		
		try {
    		newFile = new FileOutputStream(name);
    		newFile.write(newContent.getBytes());
    	}
    	catch (IOException ioEx) {
    		_LOG.error(_LOGTAG + "refreshFile(), could not update content for " + name, ioEx);
    	}
		finally {
    		IOUtils.closeQuietly(newFile);
    	}
		
	}
	
	private boolean filesDiffer(String fileName) {
		
		if(_LOG.isDebugEnabled()) {
			_LOG.debug(_LOGTAG + "compareFiles(), " + fileName);
		}
		
		String contentOld = oldFileMap.get(fileName);
    	String contentNew = externalMap.get(fileName);
        
    	if(_LOG.isDebugEnabled()) {
			_LOG.debug(_LOGTAG + "compareFiles(), " + fileName + "[oldLength, newLength], " +
	    		contentOld.length() + ", " + contentNew.length());
        }
    	
		// Comparing lengths first is a cheap shortcut; either a length or a content difference
		// causes a rewrite.
		if(contentOld.length() != contentNew.length()) {
			return true;
		}
		else {
                        
			if(!contentOld.equals(contentNew)) {
				return true;
			}
			else {
				return false;
			}
		}
		
	}
	
	private void removeFile(String fileName) {
		
		if(_LOG.isDebugEnabled()) {
			_LOG.debug(_LOGTAG + "removeFile(), " + fileName);
		}
		
		// A failed delete is only logged, so the run continues.
		if(!new File(fileName).delete()) {
			_LOG.error(_LOGTAG + "removeFile(), could not delete, " + fileName);
		}
		
	}

	/**
	 * Lines not matching the whole pattern are ignored. Urls ending in WSDL get ".wsdl" added to
	 * the caption so validExtension accepts them. A repeated url keeps its last caption.
	 */
	private Map<String,String> parseFileList(String buf) {
		
		HashMap<String, String> list = new HashMap<String, String>();
		
		String[] lines = buf.split("\n");
		for (String next : lines) {
			Matcher matcher = _INDEX_REGEX.matcher(next);
			matcher.find();
			if (matcher.matches()) {
				String name = matcher.group(1);
				
                if (matcher.group(2).endsWith("WSDL")) {
                    name += ".wsdl";
                }				
				list.put(matcher.group(2), name);
			}
		}
		return list;
	}

	private String readUrl(String href) throws BuildException {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			// href is appended after a slash; a null href fetches the base URL itself.
			URL aURL = new URL(href != null ? _baseURL + "/" + href : _baseURL);
			conn = (HttpURLConnection) aURL.openConnection();

			// This BuildException is not caught by the handlers below, so any status other than
			// 200 aborts the task.
			if (conn.getResponseCode() != 200) { throw new BuildException("bad status code for [" + href + "]"); }

			is = conn.getInputStream();
			// Without a charset argument IOUtils.toString decodes with the platform default.
			return IOUtils.toString(is);

		} catch (MalformedURLException e) {
			String msg = _LOGTAG + "readUrl(), bad URL";
			_LOG.error(msg, e);
			throw new BuildException(msg, e);
		} catch (IOException e) {
			String msg = _LOGTAG + "readUrl(), couldn't load URL";
			_LOG.error(msg, e);
			throw new BuildException(msg, e);
		} finally {
			IOUtils.closeQuietly(is);

			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	private String process(String content, String path) {
	
		// calculate package name (extract from file name)

		// trim .gx part
        // convert slashes to package periods
        // strip leading "ws."

        String packName = path.replace(".gx", "").toLowerCase();        
        // For ws/Billing/Invoice.gx this yields billing.invoice: .gx removed, lowercased, slashes
        // to dots, leading ws. stripped.
        packName = packName.replace("/", ".").replaceFirst("^ws\\.", "");

        if (_newPackage != null && _replacePackage != null) {
        	// Both settings must be given, and every occurrence of replacePackage is replaced, not
        	// only a leading one.
        	packName = packName.replace(_replacePackage, _newPackage);
        }


		// add in scheme binding directive after top level schema element

		String[] split = content.split("schema", 2);
        StringBuilder builder = new StringBuilder(split[0]);

        builder.append("schema");

        split = split[1].split(">", 2);
        builder.append(split[0]);
        String annotation = " xmlns:jaxb=\"http://java.sun.com/xml/ns/jaxb\"" + 
        	"  jaxb:version=\"2.1\"><xsd:annotation><xsd:appinfo><jaxb:schemaBindings><jaxb:package name=\"" +
                packName + "\"/>" + 
                "</jaxb:schemaBindings></xsd:appinfo></xsd:annotation>";
        builder.append(annotation);
        builder.append(split[1]);


		// replace all "<gx filename>.gx" with "<gx filename>.xsd"

        Matcher m = _XSD_REGEX.matcher(builder.toString());
    	return m.replaceAll(_XSD_RESULT);
    	
    }
	
	private String addContentToExternalMap(String buf, File file) {
		
		String absoluteName = file.getAbsolutePath();
		
		if(_LOG.isDebugEnabled()) {
			_LOG.debug(_LOGTAG + "addContentToExternalMap(), " + absoluteName);
		}
		
		externalMap.put(absoluteName, buf);
		return absoluteName;
	}

	
	private boolean createFile(String buf, File file) {
		
		try {
			// writeStringToFile creates missing parent directories and writes in the platform
			// default charset.
			FileUtils.writeStringToFile(file, buf);
			
			if(_LOG.isDebugEnabled()) {
          		_LOG.debug(_LOGTAG + "createFile(), saved new XSD, " + file);
			}		
			
			return true;
		}
		catch (IOException e) {
			_LOG.error(_LOGTAG + "createFile(), cannot save " + file, e);
			return false;
		}			
		
	}

	private void loadMap() {
		
		loadLoop(_baseOutDir);
		
		if(_LOG.isDebugEnabled()) {
      		Set<Entry<String, String>> entries = oldFileMap.entrySet();
      		for(Entry<String, String> entry : entries) {
      			_LOG.debug(_LOGTAG + "loadMap(), existing file: " + entry.getKey());
      		}
		}
		
	}
	
	/**
	 * Recursively reads the text of every file under base into oldFileMap. A missing base adds
	 * nothing, and a file that cannot be read is logged and left out.
	 */
	private void loadLoop(File base) {
		
		if(!_DIR_SKIP.contains(base.getName())) {
			
			if(base.exists()) {			
				for(File aFile : base.listFiles()){		
					
					try {
						
						if(_LOG.isDebugEnabled()) {
		        			_LOG.debug(_LOGTAG + "loadLoop(), loading " + aFile);
						}
						
						if(aFile.isDirectory()) {						
							loadLoop(aFile);
						}
						else {										
							String content = FileUtils.readFileToString(aFile);
							oldFileMap.put(aFile.getAbsolutePath(), content);						
						}
					}
					catch(IOException ioEx) {
						String msg = "loadLoop(), could not process file, " + aFile;
			        	_LOG.error(_LOGTAG + msg, ioEx);
						ioEx.printStackTrace();					
					}
				}							
			}								
		}			

	}
	
	/**
	 * Depth-first, so children are handled before their parent. File.delete succeeds only on an
	 * empty directory, so a directory still holding a file stays.
	 */
	private void removeLoop(File base) {
		
		if(_LOG.isDebugEnabled()) {
			_LOG.debug(_LOGTAG + "removeLoop() " + base.getAbsolutePath());
		}
		
		if(base.isDirectory()) {
			
			for(File file : base.listFiles()) {
				removeLoop(file);
			}
			
			if(!base.equals(_baseOutDir)) {
				base.delete();
			}
			
		}
		
	}
	
}
