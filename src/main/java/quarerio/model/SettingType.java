package quarerio.model;

/**
 * Display types for setting items; each value must stay distinct.
 */
public interface SettingType {
    int TYPE_DEFAULE = 1;//默认状态
    int TYPE_TOGGLE = 2;//显示开关状态
    int TYPE_HEAD = 3;//侧滑打开显示header
    int TYPE_SEPERATOR = 4;//显示侧滑向左关闭合并的分割线
    int TYPE_LINE = 5;//显示没有sliding的分割线
    int TYPE_NEWUI = 6;
}
