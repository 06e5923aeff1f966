package shz.model;

import java.awt.geom.Rectangle2D;

import shz.Help;

/**
 * 球体模型
 */
public class Sphere {

    //region 球体定义

    public static final double EARTH_RADIUS = 6378245;// 地球赤道半径
    private final double radius;// 半径

    /**
     * Every length this instance returns scales linearly with this radius.
     */
    public Sphere(double radius) {
        this.radius = radius;
    }

    /**
     * 地球
     */
    private static final class SphereHolder {
        /**
         * The holder class defers building the earth instance until earth() is first called.
         */
        private static final Sphere EARTH = new Sphere(EARTH_RADIUS);
    }

    /**
     * 获取地球实例
     *
     * @return 地球
     */
    public static Sphere earth() {
        return SphereHolder.EARTH;
    }

    //endregion

    /**
     * 计算球面多边形的面积（球面角超法）
     *
     * @param xs    {@link Polygon#Polygon(double[], double[])}
     * @param ys    {@link Polygon#Polygon(double[], double[])}
     * @param scale {@link Help#setScale(double, int)}
     * @return 面积
     */
    public final double area(double[] xs, double[] ys, int scale) {
        // Spherical excess: the angle sum minus (n-2)π, times r². For example, a triangle with
        // three right angles has a sum of 3π/2, giving (3π/2 - π)·r² = πr²/2, one eighth of the
        // sphere. Polygon must take the vertex count from xs.length.
        return Help.setScale(
                (new Polygon(xs, ys).degreeSum() - (xs.length - 2) * Math.PI) * radius * radius,
                scale
        );
    }

    /**
     * 计算两坐标点距离
     *
     * @param x1    点1的x
     * @param y1    点1的y
     * @param x2    点2的x
     * @param y2    点2的y
     * @param scale {@link Help#setScale(double, int)}
     * @return 距离 单位：米
     */
    public final double distance(double x1, double y1, double x2, double y2, int scale) {
        // Coordinates are in degrees and converted with RADIAN. The result is in the same unit as
        // radius, which is metres for the earth instance.
        return Help.setScale(
                // Spherical law of cosines; rounding can push the cosine just past 1 for one point.
                radius * Math.acos(Math.min(1,
                        Math.sin(y1 * RADIAN) * Math.sin(y2 * RADIAN) + Math.cos(y1 * RADIAN) * Math.cos(y2 * RADIAN) * Math.cos((x1 - x2) * RADIAN)
                )),
                scale
        );
    }

    /////////////////////////////

    /* 1度对应的弧度 = PI / 180 */
    public static final double RADIAN = Math.PI / 180;

    // 中国边界坐标
    public static final double CHINA_LONGITUDE_LEFT = 72.004;// 经度 左边界
    public static final double CHINA_LONGITUDE_RIGHT = 137.8347;// 经度 右边界
    public static final double CHINA_LATITUDE_DOWN = 0.8293;// 纬度 下边界
    public static final double CHINA_LATITUDE_UP = 55.8271;// 纬度 上边界

    /**
     * 坐标超出中国领土
     *
     * @param longitude 经度
     * @param latitude  纬度
     * @return 超出
     */
    public static boolean outOfChina(double longitude, double latitude) {
        // The bounds form one axis-aligned box, so any point inside it counts as inside, even when
        // it lies outside the actual border.
        return longitude < CHINA_LONGITUDE_LEFT || longitude > CHINA_LONGITUDE_RIGHT || latitude < CHINA_LATITUDE_DOWN || latitude > CHINA_LATITUDE_UP;
    }

    /**
     * 计算指定坐标在指定半径距离的正矩形边界
     *
     * @param x                    x
     * @param y                    y
     * @param distance             距离
     * @param longitudeDifferential 经度步进 越小则计算越精准 耗时越久
     * @param latitudeDifferential 纬度步进 越小则计算越精准 耗时越久
     * @return 矩形边界
     */
    public Rectangle2D.Double rectangle(double x, double y, double distance, double longitudeDifferential, double latitudeDifferential) {
        // Each axis is found by bisection. The search halves the interval between the largest
        // offset known to exceed distance and the smallest known to fit, and stops once that gap
        // is no more than the given step.
        Rectangle2D.Double rectangle = new Rectangle2D.Double();

        // 计算经度
        double longitude = 180;// 当前经度差 默认180度
        double largeLongitude = longitude;// 已逼近较大经度
        double smallLongitude = 0;// 已逼近较小经度
        // A circle of latitude shrinks by cos(latitude), so at a higher y the same distance spans
        // more degrees of longitude.
        final double longitudeSurface = radius * Math.cos(y * RADIAN);// 经度环表面半径
        while (true) {
            if (longitudeSurface * Math.acos(Math.cos(longitude * RADIAN)) > distance) {// 超出距离
                largeLongitude = longitude;
                longitude = (smallLongitude + longitude) / 2;
            } else if (largeLongitude - longitude <= longitudeDifferential) {
                rectangle.x = x - longitude;
                rectangle.width = x + longitude - rectangle.x;
                break;
            } else {
                smallLongitude = longitude;
                longitude = (largeLongitude + longitude) / 2;
            }
        }

        // 计算纬度
        double latitude = 90;// 当前纬度差 默认90度
        double largeLatitude = latitude;// 已逼近较大纬度
        double smallLatitude = 0;// 已逼近较小纬度
        while (true) {
            if (radius * Math.acos(Math.cos(latitude * RADIAN)) > distance) {// 超出距离
                largeLatitude = latitude;
                latitude = (smallLatitude + latitude) / 2;
            } else if (largeLatitude - latitude <= latitudeDifferential) {
                // The lower edge is clamped at the south pole. The upper edge is not clamped.
                rectangle.y = Math.max(y - latitude, -90);
                rectangle.height = y + latitude - rectangle.y;
                break;
            } else {
                smallLatitude = latitude;
                latitude = (largeLatitude + latitude) / 2;
            }
        }

        return rectangle;
    }

    /**
     * @see #rectangle(double, double, double, double, double)
     */
    public Rectangle2D.Double rectangle(double x, double y, double distance) {
        // Default steps of 0.00001° in longitude and 0.000005° in latitude.
        return rectangle(x, y, distance, 0.00001, 0.000005);
    }

}
