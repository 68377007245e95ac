package onyx.map;

import java.io.File;
import java.util.Arrays;

import onyx.io.pk.ApemapMapImagePatcher;
import onyx.io.pk.MapManifestTemplate;

import shared.onyx.util.MyHashtable;

/**
 * Reads the licence data of a map folder from its descriptors (*.mf: atlas.mf and the map.mf of
 * each level, as MapManifestTemplate writes them).
 */
public final class MapDescriptorPatcher
{
	private MapDescriptorPatcher()
	{
	}

	/**
	 * @param downloadId reserved for patching a new licence into the descriptors ("prepare", which
	 *        nothing starts); only null is supported, which reads without writing
	 * @return {ContentId, LicenseId, Remotekeynr} of the first descriptor with a non-empty ContentId
	 *         (the folder's own descriptors before those of its subfolders, each in name order), or
	 *         null when none has one
	 */
	public static String[] patchAllMapDescriptors(String mapFolder, String downloadId) throws Exception
	{
		if (downloadId != null) throw new Exception("Patching map descriptors is not supported!");
		return readDescriptors(new File(mapFolder));
	}

	private static String[] readDescriptors(File folder) throws Exception
	{
		File[] files = folder.listFiles();
		if (files == null) return null;
		Arrays.sort(files);
		for (File f : files)
		{
			if (f.isFile() && f.getName().endsWith(".mf"))
			{
				MyHashtable props = MapManifestTemplate.loadProps(f);
				String contentId = props.getString(ApemapMapImagePatcher.CONTENT_ID).trim();
				if (contentId.length() > 0)
				{
					return new String[] { contentId, props.getString("LicenseId").trim(), props.getString(ApemapMapImagePatcher.REMOTEKEY_NR).trim() };
				}
			}
		}
		for (File f : files)
		{
			if (f.isDirectory())
			{
				String[] ret = readDescriptors(f);
				if (ret != null) return ret;
			}
		}
		return null;
	}
}
