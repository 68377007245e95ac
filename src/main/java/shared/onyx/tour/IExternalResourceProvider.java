package shared.onyx.tour;

import java.io.InputStream;

public interface IExternalResourceProvider
{
    /**
     * Liefert einen Stream auf dem gewünschten Bild bzw. der Resource zurück.
     *
     * @param resourceLocalPath lokaler (relativer) Pfad der Resource
     * @return Stream auf dem gewünschten Bild bzw. der Resource, null, wenn das Bild nicht
     * gefunden werden konnte.
     */
    public InputStream getExternalResourceAsStream(String resourceLocalPath);
}
