/*
 * Rewrites an Eclipse .classpath so each linked source folder includes only the .java files that
 * have a compiled .class in the class folder. getFolderToLinkNameHash maps link locations in
 * .project to link names, and getUsedFiles collects the matching relative paths for each source
 * folder. A file already taken by an earlier folder is flagged Ignore, so the order of srcdirs
 * decides which folder owns it. A folder prefixed with "-" still claims its files but gets no
 * entry. addIncludePatterns then drops the old entries that carry "including" and writes one new
 * src entry per link before </classpath>.
 */
package onyx.cli.actions.eclipse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import onyx.cli.core.Action;
import onyx.cli.core.Parameter;
import onyx.cli.core.ToolActionBase;
import onyx.cli.util.FileUtil;
import onyx.cli.util.MiniXmlReader;

@Action(description="Fixes the absolute paths of library references in an eclipse file")
public class FixEclipseInclusion extends ToolActionBase
{
	/**
	 * Splits only on CRLF and rejoins each kept line with CRLF, so LF-only text stays in one piece
	 * and its blank lines remain.
	 */
	public String removeEmptyLines(String str)
	{
		StringBuilder sb = new StringBuilder();
		
		String []parts = str.split("\r\n");		
		
		for(String p : parts)
		{
			if(p.trim().length() == 0)
				continue;
			
			sb.append(p).append("\r\n");
		}
		
		return sb.toString();
	}

	public void executeTyped(
			@Parameter(name="projectDir", description="Project folder") File projectdir,
			@Parameter(name="classdir", description="Class folder") File classdir,
			@Parameter(name="srcdirs", description="List of source folders") String [] srcdirs 
		) throws Exception
	{
		if(!projectdir.exists())
			throw new Exception("Project folder \""+projectdir.getAbsolutePath()+"\" does not exist!");
		
		if(!projectdir.isDirectory())
			throw new Exception("Project folder \""+projectdir.getAbsolutePath()+"\" is not a directory?!");
		
		HashMap<String, String> linkHash = getFolderToLinkNameHash(projectdir);
		
		// include patterns by folder
		HashMap<String, Vector<IncludePattern>> includesByFolder = new HashMap<String, Vector<IncludePattern>>();  
		HashSet<String> alreadyTakenFiles = new HashSet<String>();  
		
		for(String srcdirName : srcdirs)
		{
			boolean buildIncludePatterns = true;
			if(srcdirName.startsWith("-"))
			{
				srcdirName = srcdirName.substring(1);
				buildIncludePatterns = false;
			}
			
			File srcdir = new File(srcdirName);
			
			// The path is normalized the same way as the keys of linkHash (forward slashes,
			// trimmed, lower case), so a canonical path can match a link location.
			String linkName = linkHash.get(srcdir.getCanonicalPath().replace('\\', '/').trim().toLowerCase());
			// A "-" folder may lack a link, because no entry is built for it.
			if(buildIncludePatterns && linkName==null)
				throw new Exception("Source folder is no known link in project! "
						+ "source folder: \""+srcdir.getCanonicalPath()+"\"!");
			
			Vector<IncludePattern> includes = new Vector<IncludePattern>();
			getUsedFiles(classdir, srcdir, includes);			
			
			for(IncludePattern inc : includes)
			{
				// The first folder to list a relative path keeps it; later folders mark their copy
				// Ignore, so it is left out of their patterns.
				if(!alreadyTakenFiles.contains(inc.Pattern))
				{
					alreadyTakenFiles.add(inc.Pattern);
				}
				else
				{
					inc.Ignore = true;
				}
			}
			
			if(buildIncludePatterns)
				includesByFolder.put(linkName, includes);
		}
		
		addIncludePatterns(projectdir, includesByFolder);
	}
	
	private void getUsedFiles(File classdir,File srcdir,  Vector<IncludePattern> includes) throws Exception
	{
		String javaExt = ".java";
		
		int srcLen = srcdir.getAbsolutePath().length();
	
		Vector<String> files = new Vector<String>();
		FileUtil.getFilesRecursive(srcdir, files);
		
		for(String cur : files)
		{
			if(!cur.endsWith(".java"))
				continue;
			
			String subCur = cur.substring(srcLen+1);
			
			String javaPattern = subCur.replace('\\', '/');
			
			subCur = subCur.substring(0, subCur.length()-javaExt.length() );
			
			String classFile = classdir.getAbsolutePath()+"/"+subCur+".class";
			
			File classFileFile = new File(classFile);
			if(!classFileFile.exists())
				continue;
			
			includes.add(new IncludePattern(javaPattern));
		}
	}
	
	static class IncludePattern
	{
		public IncludePattern(String pattern)
		{
			this.Pattern = pattern;
		}
		public boolean Ignore;
		public String Pattern;
	}
	
	private void addIncludePatterns(File projectdir,
			HashMap<String, Vector<IncludePattern>> includesByFolder) throws Exception
	{
		File classPath = new File(projectdir.getAbsoluteFile()+"/.classpath");
		
		MiniXmlReader xmlProjectReader = new MiniXmlReader(classPath);
		
		StringBuilder content = new StringBuilder();
		
		for(;;)
		{			
			MiniXmlReader.AXmlToken token = xmlProjectReader.readNextXmlToken();		
			
			if(token==null)
				break;
			
			String tokenName = token.getRawData().toLowerCase();
			
			if(tokenName.startsWith("<classpathentry"))
			{
				MiniXmlReader.XmlNode node = (MiniXmlReader.XmlNode)token;
				
				// Skipping the append drops the old including entry; the rebuilt entry is added at
				// the closing tag.
				if(node.Attributes.containsKey("including"))
				{					
					continue;
				}				
			}
			
			if(tokenName.equals("</classpath>"))
			{			
				// This runs before the closing tag itself is appended below, so the new entries
				// land inside <classpath>; their order follows HashMap iteration. A link whose
				// patterns are all ignored still gets an entry with an empty including.
				for(String folderName : includesByFolder.keySet())
				{
					StringBuilder allPatterns = new StringBuilder();
					
					for(IncludePattern inc :includesByFolder.get(folderName))
					{
						if(inc.Ignore)
							continue;
						
						if(allPatterns.length()!=0)
						{
							allPatterns.append("|");
						}
						allPatterns.append(inc.Pattern);
					}
					
					String incStr = "\t<classpathentry including=\""+allPatterns
							+"\" kind=\"src\" path=\""+folderName+"\"/>\r\n";
					
					content.append(incStr);
				}
			}
			
			content.append(token.getRawData());					
		}
		
		// Blank lines left by the dropped entries are removed before the file is overwritten as
		// UTF-8.
		String contentString = removeEmptyLines(content.toString());
		
		FileOutputStream fos = new FileOutputStream(classPath);
		try
		{
			fos.write(contentString.getBytes("utf-8"));
		}
		finally
		{
			fos.close();
		}
	}

	
	/**
	 * Maps each link location in <linkedResources> of .project, normalized as in executeTyped, to
	 * its trimmed link name. The name and location are the text tokens just before </name> and
	 * </location>. Tags are compared as lower-cased raw text.
	 */
	private HashMap<String, String> getFolderToLinkNameHash(File projectdir) throws Exception
	{		
		HashMap<String, String>  ret = new HashMap<String, String>();
		
		boolean inLinkedResources = false;
		boolean inLink = false;
		
		MiniXmlReader xmlProjectReader = new MiniXmlReader(new File(projectdir.getAbsoluteFile()+"/.project"));
		
		MiniXmlReader.AXmlToken prevToken = null;
		
		String lastLinkName = null;
		String lastLinkLocation = null;
		
		for(;;)
		{			
			MiniXmlReader.AXmlToken token = xmlProjectReader.readNextXmlToken();		
			
			if(token==null)
				break;
			
			String tokenName = token.getRawData().toLowerCase();
			
			if(tokenName.equals("<linkedresources>"))
				inLinkedResources = true;
			
			if(inLinkedResources && tokenName.equals("</linkedresources>"))
				inLinkedResources = false;
			
			if(inLinkedResources)
			{
				if(inLink)
				{
					if(tokenName.equals("</link>"))
					{
						inLink = false;
						
						if(lastLinkLocation!=null && lastLinkName!=null)
							ret.put(lastLinkLocation.replace('\\', '/').trim().toLowerCase(), lastLinkName.trim());
					}
					else
					{
						if(tokenName.equals("</name>"))
						{
							lastLinkName = prevToken.getRawData();
						}
	
						if(tokenName.equals("</location>"))
						{
							lastLinkLocation = prevToken.getRawData();
						}
					}
				}
				else
				{
					if(tokenName.equals("<link>"))				
					{
						inLink = true;
						lastLinkName = null;
						lastLinkLocation = null;
					}
				}
			}
			
			prevToken = token;			
		}
		
		return ret;		
	}
}
