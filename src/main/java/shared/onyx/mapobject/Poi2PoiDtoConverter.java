/*
 * Converts POIs to and from PoiDto transfer objects. Outbound, it copies the id, name, category,
 * latitude, longitude, the cluster flag with the loaded child count, and every JSON property as a
 * string entry. Inbound, it rebuilds a Poi or PoiCluster, copies the same fields back with
 * altitude 0, and marks the result read-only.
 */
package shared.onyx.mapobject;

import java.util.UUID;

import shared.onyx.json.JSONObject;
import shared.onyx.location.Coordinate;
import shared.onyx.web.dto.PoiDto;

public class Poi2PoiDtoConverter {

	public static PoiDto convert(Poi cur) {
		PoiDto dto = new PoiDto(cur.getUuid().toString(),  
								cur.getName(), 
								cur.getCategory(),
								cur.getPosition().getCoordinate().getLatitude(),
								cur.getPosition().getCoordinate().getLongitude());

		if (cur instanceof PoiCluster) {
			dto.setCluster(true);
			dto.setChildCount(((PoiCluster) cur).getChildCount());
		}

		JSONObject jsonProperties = cur.getProperties();
		String[] propertyNames = JSONObject.getNames( jsonProperties );
		if ( propertyNames != null ) {
			PoiDto.PropertyEntry[] properties = new PoiDto.PropertyEntry[propertyNames.length];
			for (int i = 0; i < propertyNames.length; i++) {
				properties[i] = new PoiDto.PropertyEntry(propertyNames[i], jsonProperties.getString( propertyNames[i] ) );
			}
			// If getNames yields null, an empty array is set instead, so the DTO never carries
			// null properties.
			dto.setProperties( properties );
		} else {
			dto.setProperties( new PoiDto.PropertyEntry[0] );
		}
		

		return dto;
	}

	public static Poi convert(PoiDto dto) {
		Poi ret = null;
		if ( dto.isCluster() ) {
			ret = new PoiCluster();
			int cnt = dto.getChildCount();
			// A cluster keeps an overall child count of at least 2, so a DTO reporting 0 or 1 gets
			// 2.
			if ( cnt < 2 ) {
				cnt = 2;
			}
			ret.setOverallChildCount( cnt );
		} else {
			ret = new Poi( dto.getName(), dto.getCategory(), new GeoPoint( new Coordinate( dto.getLatitude(), dto.getLongitue(), ( float )0 ) ) );
		}
		
		if ( dto.getId() != null && dto.getId().length() > 0 ) {
			ret.setUuid( UUID.fromString( dto.getId() ) );
		}
		ret.setName( dto.getName() );
		ret.setCategory( dto.getCategory() );
		// This runs for both kinds, so a cluster built by the no-argument constructor also gets
		// its position; setPosition recomputes cluster indices too.
		ret.setPosition( new GeoPoint( new Coordinate( dto.getLatitude(), dto.getLongitue(), ( float )0 ) ) );
		
		if ( dto.getProperties() != null ) {
			JSONObject destProps = ret.getProperties();
			for (PoiDto.PropertyEntry prop : dto.getProperties()) {
				destProps.put( prop.getName(), prop.getValue() );
			}
		}
		// Every POI built here is read-only, so isUserPoi returns false for it.
		ret.setReadOnly( true );

		
		return ret;
	}
}
