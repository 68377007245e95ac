/*
 * Rewrites absolute paths in Eclipse .classpath and .project files so the part before "/java/" or
 * "/web/" matches the current working folder. executeTypedInternal walks a folder tree and hands
 * each .classpath and .project it finds, or a single file given directly, to
 * requestFixPathOneFile. That method copies the file token by token into a buffer, replaces
 * <location> text and classpathentry path attributes through requestFixPath, and counts the
 * changes. The file is overwritten only when fixErrors is set and something changed; the count is
 * reported either way.
 */
package onyx.cli.actions.eclipse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import onyx.cli.core.Action;
import onyx.cli.core.Parameter;
import onyx.cli.core.ToolActionBase;
import onyx.cli.util.MiniXmlReader;

@Action(description="Fixes the absolute source paths in an eclipse file")
public class FixEclipseSourcePath extends ToolActionBase
{
	private static final String [] BaseFolderPatterns = new String[]
	{
		"/java/", "/web/"
	};
	
	/**
	 * Returns the index of a pattern otherwise negative if not found
	 */
	private int getBaseFolderPatternIndex(String str)
	{
		// Returns the character offset of the first pattern in array order, not the earliest one
		// in the string: "/home/u/repo/java/app" gives 12.
		for(int i=0;i<BaseFolderPatterns.length;i++)		
		{
			String pattern = BaseFolderPatterns[i];
			int idx = str.indexOf(pattern);
			if(idx>=0)
				return idx;
		}		
		return -1;
	}

	private String getBaseFolderPatterns()
	{
		StringBuilder sb = new StringBuilder();
		
		for(int i=0;i<BaseFolderPatterns.length;i++)		
		{
			String pattern = BaseFolderPatterns[i];
			
			if(sb.length() > 0)
				sb.append(" ");
			
			sb.append( "\"" ).append(pattern).append("\"");
		}		
		return sb.toString();
	}

		
	public void executeTyped(
		@Parameter(name="fileorfolder", description="Source folder") String fileorfolder,
		@Parameter(name="fixErrors", description="If true found problems are fixed") boolean fixErrors) throws Exception
	{
		int totalErrorsCorrected = executeTypedInternal(fileorfolder, fixErrors);
		
		System.out.println(""+totalErrorsCorrected+" path error(s) found" +
			(fixErrors && totalErrorsCorrected>0 ? " and fixed." : "."));
	}
	
	private int executeTypedInternal( 
			String fileorfolder,
			boolean fixErrors
		) throws Exception
	{		
		File file = new File(fileorfolder);
		
		if(!file.exists())
			throw new Exception("Source file or folder \""+fileorfolder+"\" does not exist!");	
		
		int errors = 0;
		
		// The base is the working folder cut off before its pattern, e.g. "/home/u/repo" for the
		// example above; each recursive call recomputes it with the same result.
		String currentDir = new File(".").getCanonicalPath().replace("\\", "/");
		int idx = getBaseFolderPatternIndex(currentDir);
		if(idx < 0)
			throw new Exception("Current folder does not contain a known folder pattern"+getBaseFolderPatterns()+"!");
		
		currentDir = currentDir.substring(0, idx);
								
		if(file.isDirectory())
		{
			String [] entries = file.list();
			
			for(String entry:entries)
			{
				String fullPath = file.getAbsolutePath()+"/"+entry;
				
				File f = new File(fullPath);
				
				if(f.isDirectory())
				{
					errors += executeTypedInternal(fullPath, fixErrors);
				}
				else
				{
					// Inside folders, only these two names are processed; a file passed directly
					// is processed whatever its name.
					if(entry.equals(".classpath") || entry.equals(".project"))
					{
						errors += executeTypedInternal(fullPath, fixErrors);					
					}
				}
			}
		}
		else
		{
			errors += requestFixPathOneFile( currentDir, file, fixErrors );
		}
		
		return errors;
	}

	private int requestFixPathOneFile(String currentDir, File file, boolean updateFile ) throws Exception
	{
		boolean inLocation = false;
		
		MiniXmlReader xmlReader = new MiniXmlReader(file);
		
		int changeCount = 0;
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    PrintStream ps = new PrintStream( bos, false,  "UTF-8");

	    try {
	    for(;;)
		{			
			MiniXmlReader.AXmlToken token = xmlReader.readNextXmlToken();				
			if(token==null)
				break;
		
			String rawDataToWrite = token.getRawData();

			String rawLower = token.getRawData().toLowerCase();
			
			if(rawLower.equals("<location>")) {
				inLocation = true;
			}
			else if(rawLower.equals("</location>")) {
				inLocation = false;
			}
			else if(inLocation) {
				String fixedPath = requestFixPath( currentDir, token.getRawData() );
				if(fixedPath != null) {
					System.out.println( file.getAbsolutePath()+ ": location fixed to \"" +
						fixedPath+"\" old: \""+ rawDataToWrite + "\"");
					rawDataToWrite = fixedPath;
					changeCount++;
				}
			}
			else if(rawLower.startsWith("<classpathentry"))
			{
				MiniXmlReader.XmlNode node = (MiniXmlReader.XmlNode)token;
				
				if(node.Attributes.containsKey("path"))
				{
					String path = requestFixPath(currentDir, node.Attributes.get("path"));
					if(path != null) {
						System.out.println(file.getAbsolutePath()+ ": path fixed to \"" +
							path+"\" old: \""+ node.Attributes.get("path") + "\"");
						node.Attributes.put("path", path);
						// The node is serialized again so the raw output carries the new path.
						rawDataToWrite = node.toXml();
						changeCount++;
					}
				}
			}
			
			ps.print( rawDataToWrite );
		}
		
		ps.flush();
		ps.close();
		} finally {
		xmlReader.close();
		}
		
		// Without updateFile, the changes are only counted and printed, which gives a dry run.
		if(updateFile && changeCount>0)
		{
			FileOutputStream fos = new FileOutputStream(file);
			fos.write( bos.toByteArray() );
			fos.close();
		}
		
		return changeCount;
	}
	
	private String requestFixPath(String currentDir, String path) throws Exception
	{
		path = path.trim();
		
		// Only absolute paths, those with a drive letter or a leading slash, are rewritten.
		// Example: with currentDir "/home/u/repo", "C:/old/repo/java/lib/x.jar" becomes
		// "/home/u/repo/java/lib/x.jar".
		if( path.length() > 3 && (path.charAt(1) == ':' || path.startsWith("/")) )
		{
			int idx = getBaseFolderPatternIndex(path);
			// A pattern at offset 0 leaves nothing to replace, and a result equal to the old path
			// returns null so it is not counted.
			if(idx > 0) {
				String relativePath = path.substring(idx);
				String newPathStr = currentDir + relativePath;
				if(path.equals(newPathStr))
					return null;
				
				return newPathStr;
			}
		}

		return null;
	}
}
