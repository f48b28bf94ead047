package com.galvevik.vera.grid.settings;

import com.galvevik.vera.grid.DiffOperation;

import java.util.List;

/**
 * A class defining the Settings DiffOperation data type.
 * <pre>
 *     <ul>
 *         <li>Mapper type 'String', defines the path link to {@link DiffOperation},
 *                  containing map-node information for data fragmentation</li>
 *         <li>Mapper type 'String', defines the {@link DiffOperation} 'value' object</li>
 *         <li>Mapper type 'String List', defines the {@link DiffOperation} removed data</li>
 *     </ul>
 * </pre>
 */
public class SettingsDiffOperation extends DiffOperation<String, String, List<String>> {

}
