/*
 * Picks one of five circle_name drawables for a text avatar background: from a number, from the
 * last character of a string, or at random.
 */
package com.y2w.uikit.utils;

import com.y2w.uikit.R;

import java.util.Random;

/**
 * 描述:为TextView提供背景的工具类
 */
public class HeadTextBgProvider {


    /**
     * 由一个数字确定用哪张图片
     * @param num
     * @return
     */
    public static int getTextBg(int num){

        // Java's % keeps the sign of the dividend: 7 gives 2 and so circle_name_2, but -3 gives
        // -3, which falls to the default, circle_name_0.
        switch (num % 5) {
            case 0:
                return R.drawable.circle_name_0;
            case 1:
                return R.drawable.circle_name_1;
            case 2:
                return R.drawable.circle_name_2;
            case 3:
                return R.drawable.circle_name_3;
            case 4:
                return R.drawable.circle_name_4;
            default:
                return R.drawable.circle_name_0;
        }
    }

    /**
     * 用字符串末尾字母确定用哪种颜色
     * @param qunno
     * @return
     */
    public static int getTextBg(String qunno){
        int num;
        // When StringUtil.isEmpty reports the string empty, a random background is chosen, so
        // repeated calls may differ.
        if(!StringUtil.isEmpty(qunno)){//判空，并决定使用哪张图
            try{
                //获取头像背景图片素材，根据群ID最后一位字符确定背景色
                CharSequence sub = qunno.subSequence(qunno.length() - 1, qunno.length());
                char c = sub.charAt(0);
                num = c % 5;
            }catch (Exception e){
                num = new Random().nextInt(5);
            }
        }else{
            num = new Random().nextInt(5);
        }
        switch (num) {
            case 0:
                return R.drawable.circle_name_0;
            case 1:
                return R.drawable.circle_name_1;
            case 2:
                return R.drawable.circle_name_2;
            case 3:
                return R.drawable.circle_name_3;
            case 4:
                return R.drawable.circle_name_4;
            default:
                return R.drawable.circle_name_0;
        }
    }


    public static int  getTextBg(){
        // nextInt(5) returns 0 through 4, so the default case is never taken.
        int num = new Random().nextInt(5);
        switch (num) {
            case 0:
                return R.drawable.circle_name_0;
            case 1:
                return R.drawable.circle_name_1;
            case 2:
                return R.drawable.circle_name_2;
            case 3:
                return R.drawable.circle_name_3;
            case 4:
                return R.drawable.circle_name_4;
            default:
                return R.drawable.circle_name_0;
        }
    }

}
