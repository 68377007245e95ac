/*
 * Collects images for a POI from a wiki article. The constructor downloads and parses the page.
 * Whenever an img tag directly follows an a tag of class image whose href contains .jpg, the
 * linked page is fetched and its tallest image is added. Errors are logged, and the page keeps the
 * images found so far.
 */
package onyx.tour;

import java.io.InputStream;
import java.net.URL;

import onyx.xml.SimpleHtmlParser;

import shared.onyx.util.MyHashtable;

public class WikiPage extends PointOfInterest
{
	/**
	 * The last tag the parser reported, start or end, so only an img immediately after the link
	 * qualifies.
	 */
	private MyHashtable mPrevTag;
	
	public WikiPage(String url)
	{
		parse(url);
	}
	public void parse(final String urlStr)
	{
		InputStream  istr = null;
		
		try 
		{				
			final URL url = new URL(urlStr);
			istr = url.openStream();
			SimpleHtmlParser parser = new SimpleHtmlParser()
			{
				@Override
				public void OnTagFound(MyHashtable tag) 
				{
					try 
					{
						boolean isStartTag = tag.containsKey("starttag");
						if(isStartTag)
						{
							String tagName = tag.getString("tag");
							if(tagName == null) return;
							if( tagName.equals("img"))
							{
								if( (mPrevTag != null) && (mPrevTag.getString("tag").equals("a") ) )
								{
									String href = mPrevTag.getString("href");
									if(href.indexOf(".jpg")>=0)
									{ 
										if( mPrevTag.getString("class").equals("image") )
										{
											// Site-relative links get the host prefixed, and &amp;
											// entities are decoded before fetching.
											if(href.charAt(0) == '/') href = "http://de.wikipedia.org" + href;
											
											href = href.replace("&amp;", "&");
											String imageUrl = getImageUrlsFromWebPage(href);
											addImage( new URL(imageUrl));
										}
									}
								}
							}
						}						
					} catch (Exception e) 
					{
						System.out.println("ERROR: "+e);
						e.printStackTrace();
					}
					mPrevTag = tag;				
				}
			};
			parser.parse(istr);
		} catch (Exception e) 
		{
			System.out.println("ERROR: "+e);
			e.printStackTrace();
		} finally
		{
			try { if(istr!=null) istr.close(); } catch (Exception e) {}
		}						
	}

	/**
	 * Returns the URL of the img with the greatest height attribute, resolved against the page
	 * URL, or the raw src if resolving fails. It returns null when no image has a positive height;
	 * the caller's URL constructor then throws, and that exception is logged.
	 */
	private static String getImageUrlsFromWebPage(final String urlStr)
	{
		InputStream  istr = null;
		final String[] result = new String[1];
		final int[] maxHeight = new int[1];
		try 
		{				
			final URL url = new URL(urlStr);
			istr = url.openStream();			
			SimpleHtmlParser parser = new SimpleHtmlParser()
			{
				@Override
				public void OnTagFound(MyHashtable tag) 
				{
					boolean isStartTag = tag.containsKey("starttag");
					if(isStartTag)
					{
						String tagName = tag.getString("tag");
						if(tagName == null) return;
						if( tagName.equals("img"))
						{
							int height = tag.getInt("height");
							if(height > maxHeight[0])
							{
								maxHeight[0] = height;
								try { result[0] = new URL(url, tag.getString("src")).toString(); }
								catch (Exception e) { result[0] = tag.getString("src"); }
							}
						}
					}
				}
			};
			parser.parse(istr);
		} catch (Exception e) 
		{
			System.out.println("ERROR: "+e);
			e.printStackTrace();
		} finally
		{
			try { if(istr!=null) istr.close(); } catch (Exception e) {}
		}	
		return result[0];		
	}
}
