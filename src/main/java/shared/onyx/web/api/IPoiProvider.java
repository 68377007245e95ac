/*
 * Declares a lookup that returns the points of interest matching a PoiSearchDto.
 */
package shared.onyx.web.api;

import java.util.Collection;

import shared.onyx.web.dto.PoiDto;
import shared.onyx.web.dto.PoiSearchDto;

public interface IPoiProvider
{
    public Collection<PoiDto> getPois (PoiSearchDto poiSearchDto)throws Exception;

}
