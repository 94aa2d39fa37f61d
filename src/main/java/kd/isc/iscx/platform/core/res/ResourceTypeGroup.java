/*
 * Defines the eight resource type groups, each with a localized label and a display position from
 * 1 to 8. At class initialization it loads a JSON classpath file once into a map from group key to
 * enum constant name. Lookups by group key go through that map to reach a constant and its
 * localized label. The ordered list of group keys is built by walking the constants by position
 * and searching the map in reverse. If reading the file throws IOException, the map stays empty,
 * so lookups find nothing and the ordered list comes back empty.
 */
package kd.isc.iscx.platform.core.res;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.Script;

public enum ResourceTypeGroup {
  DataModel(new MultiLangEnumBridge("数据模型", "ResourceTypeGroup_DataModel", "isc-iscx-platform-core"), 1),
  EventModel(new MultiLangEnumBridge("事件模型", "ResourceTypeGroup_EventModel", "isc-iscx-platform-core"), 6),
  PublicFunctions(new MultiLangEnumBridge("公用函数", "ResourceTypeGroup_PublicFunctions", "isc-iscx-platform-core"), 8),
  DataExtraction(new MultiLangEnumBridge("数据抽取", "ResourceTypeGroup_DataExtraction", "isc-iscx-platform-core"), 2),
  DataLoading(new MultiLangEnumBridge("数据加载", "ResourceTypeGroup_DataLoading", "isc-iscx-platform-core"), 5),
  DataMapping(new MultiLangEnumBridge("数据映射", "ResourceTypeGroup_DataMapping", "isc-iscx-platform-core"), 3),
  ValueConversion(new MultiLangEnumBridge("值转换", "ResourceTypeGroup_ValueConversion", "isc-iscx-platform-core"), 4),
  DataWeaving(new MultiLangEnumBridge("数据编织", "ResourceTypeGroup_DataWeaving", "isc-iscx-platform-core"), 7);
  private final MultiLangEnumBridge desc;
  private final int index;
  /**
   * Declared before the static block because static initializers run in source order, and the
   * block logs through this field when loading fails.
   */
  private static Log logger = LogFactory.getLog(ResourceTypeGroup.class);
  private static Map<String, String> defaultGroupMap = new HashMap<>();

  static {
    try (InputStream in = ResourceTypeGroup.class.getResourceAsStream("/res_type_group_cfg.json")) {
      String jsonStr = NetUtil.readText(in);
      defaultGroupMap = (Map<String, String>) Script.parseJson(jsonStr);
    } catch (IOException e) {
      logger.warn("导入资源类型分组Json数据文件解析失败，原因是：", e);
    }
  }

  ResourceTypeGroup(MultiLangEnumBridge desc, int index) {
    this.desc = desc;
    this.index = index;
  }

  public int getIndex() {
    return index;
  }

  public String getDesc() {
    return desc.loadKDString();
  }

  /**
   * 国际化资源类型分组
   */
  public static String loadKDString(String group) {
    String code = getGroupCode(group);
    // An unmapped group yields a null code, and Enum.valueOf then throws NullPointerException; a
    // code that names no constant throws IllegalArgumentException.
    return ResourceTypeGroup.valueOf(code).getDesc();
  }

  /**
   * 获取内置资源的分组编号
   *
   * @param group 资源分组
   * @return 资源分组编号
   */
  public static String getGroupCode(String group) {
    return defaultGroupMap.get(group);
  }

  /**
   * 资源分组排序
   *
   * @return List<String> groupSort 排序后的列表
   */
  public static List<String> getResourceTypeList() {
    List<String> groupSort = new ArrayList<>(ResourceTypeGroup.values().length);
    // Positions run from 1 to values().length, so every constant is visited only if the indexes
    // are unique and contiguous. For i = 3 the inner loop finds DataMapping and adds the first map
    // key whose value is "DataMapping", in HashMap iteration order. A constant mapped by several
    // keys therefore contributes only one of them, and one mapped by none contributes nothing.
    for (int i = 1; i < ResourceTypeGroup.values().length + 1; i++) {
      for (ResourceTypeGroup value : ResourceTypeGroup.values()) {
        if (value.getIndex() == i) {
          Iterator<Map.Entry<String, String>> iterator = defaultGroupMap.entrySet().iterator();

          while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry.getValue().equals(value.name())) {
              groupSort.add(entry.getKey());
              break;
            }
          }
          break;
        }
      }
    }
    return groupSort;
  }
}
