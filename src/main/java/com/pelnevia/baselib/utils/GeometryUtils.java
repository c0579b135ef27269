/*
 * Plane geometry helpers in screen coordinates, where y grows downward.
 */
package com.pelnevia.baselib.utils;

public class GeometryUtils {
    /**
     * Moves offset units from (cx,cy) toward (px,py): center (0,0), point (3,-4) and offset 10
     * give angle 53.13 and result (6,-8), rounded to float precision.
     */
    public static double[] offsetPoint(double cx,double cy,double px,double py,double offset){
        double degrees = angleOf(cx,cy,px,py);
        double radians = degrees *  Math.PI / 180;
        double lx = cx + offset * Math.cos(radians);
        double ly = cy - offset * Math.sin(radians);
        return new double[]{(float)lx,(float) ly};
    }

    /**
     * Returns degrees counterclockwise as seen on screen: straight up 90, left 180, down 270,
     * right 360; if p equals c, dis is 0 and the result is NaN.
     */
    public static double angleOf(double cx,double cy,double px,double py){
        double dis = distance(cx,cy,px,py);
        double degrees = Math.asin(Math.abs(cy - py) / dis) * 180 / Math.PI;
        //第一象限 左上;第二象限 左下;第三象限 右下;第四象限 右上
        //第一象限
        if(px < cx && py < cy)
            degrees = 180 - degrees;
            //第二象限
        else if(px < cx && py >= cy )
            degrees += 180;
            //第三象限
        else if(px >= cx && py >= cy )
            degrees = 360 - degrees;
        return degrees;
    }

    public static double distance(double cx,double cy,double px,double py){
        return Math.sqrt(Math.pow(px - cx , 2) + Math.pow( py - cy , 2));
    }
}
