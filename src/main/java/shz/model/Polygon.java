/*
 * Holds a closed ring of at least three points given as parallel x and y arrays. degreeSum places
 * the points on a sphere and sums the interior angles in radians. path, rectangle and contains
 * instead use a planar GeneralPath built from the raw coordinates on first use and then cached.
 */
package shz.model;

import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import shz.msg.ServerFailureMsg;

/**
 * 多边形
 */
public class Polygon {
    /**
     * x坐标
     */
    private final double[] xs;
    /**
     * y坐标
     */
    private final double[] ys;
    /**
     * 点位数
     */
    private final int n;
    /**
     * general path
     */
    private GeneralPath path;

    /**
     * 构建多边形
     * @param xs  经度数组
     * @param ys  纬度数组
     */
    public Polygon(double[] xs, double[] ys) {
        this.n = xs.length;
        ServerFailureMsg.requireNon(this.n != ys.length,"多边形点位数不等x:%d,y:%d",xs.length,ys.length);
        ServerFailureMsg.requireNon(this.n < 3, "多边形点位数小于3");
        this.xs = xs ;
        this.ys = ys ;
    }

    /**
     * 多边形度数和
     * @return 多边形度数和
     */
    public final double degreeSum() {
        double degreeSum1  =0;
        double degreeSum2  =0;
        int count1 = 0;
        int count2 = 0;
        double x1,y1,x2,y2,x3,y3,a1,b1,c1,a2,b2,c2,a3,b3,c3,v,coe1,at1,bt1,ct1,coe3,at3,bt3,ct3,anl,bnl,cnl,degree;
        //首点
        int i=0;
        int max = n - 1;
        // The first vertex uses the last point as its predecessor and point 1 as its successor,
        // which closes the ring.
        x1 = this.xs[max]*Sphere.RADIAN;
        y1 = this.ys[max]*Sphere.RADIAN;
        x2 = this.xs[i] *Sphere.RADIAN;
        y2 = this.ys[i] *Sphere.RADIAN;
        x3 = this.xs[i+1] *Sphere.RADIAN;
        y3 = this.ys[i+1] *Sphere.RADIAN;
        // Each point, scaled by Sphere.RADIAN, becomes the unit vector (cos y cos x, cos y sin x,
        // sin y).
        a1 = Math.cos(y1)*Math.cos(x1);
        b1 = Math.cos(y1)*Math.sin(x1);
        c1 = Math.sin(y1);
        a2 = Math.cos(y2)*Math.cos(x2);
        b2 = Math.cos(y2)*Math.sin(x2);
        c2 = Math.sin(y2);
        a3 = Math.cos(y3)*Math.cos(x3);
        b3 = Math.cos(y3)*Math.sin(x3);
        c3 = Math.sin(y3);
        v = (a2*a2+b2*b2+c2*c2);
        // Scaling P1 by |P2|^2/(P2·P1) and subtracting P2 gives t1 with t1·P2 = 0, a tangent at P2
        // pointing toward P1. t3 is built the same way toward P3.
        coe1 = v/(a2*a1+b2*b1+c2*c1);
        at1 = coe1*a1-a2;
        bt1 = coe1*b1-b2;
        ct1 = coe1*c1-c2;
        coe3 = v/(a2*a3+b2*b3+c2*c3);
        at3 = coe3*a3-a2;
        bt3 = coe3*b3-b2;
        ct3 = coe3*c3-c2;
        // The cross product t3 × t1 is parallel to P2. Its sign relative to P2, read from P2's
        // first nonzero component, tells which side the turn at this vertex lies on.
        anl = bt3*ct1-ct3*bt1;
        bnl = ct3*at1-at3*ct1;
        cnl = at3*bt1-bt3*at1;
        // The vertex angle is the angle between the two tangents, ranging from 0 to π.
        degree = Math.acos((at3*at1+bt3*bt1+ct3*ct1)/(Math.sqrt(at3*at3+bt3*bt3+ct3*ct3)*Math.sqrt(at1*at1+bt1*bt1+ct1*ct1)));
        if(( (a2 != 0) ? (anl / a2) : ((b2 != 0) ? (bnl / b2) : (cnl / c2))) > 0) {
            // Angles are grouped by turn side so that one group can later be replaced by 2π minus
            // each angle.
            degreeSum1 += degree;
            count1++;
        }else {
            degreeSum2 += degree;
            count2++;
        }
        //中间点
        for(i++;i<max;i++){
            // Middle vertices 1 to n-2 use their direct neighbours. The loop exits with i = n-1
            // for the last vertex.
            x1 = this.xs[i-1]*Sphere.RADIAN;
            y1 = this.ys[i-1]*Sphere.RADIAN;
            x2 = this.xs[i] *Sphere.RADIAN;
            y2 = this.ys[i] *Sphere.RADIAN;
            x3 = this.xs[i+1] *Sphere.RADIAN;
            y3 = this.ys[i+1] *Sphere.RADIAN;
            a1 = Math.cos(y1)*Math.cos(x1);
            b1 = Math.cos(y1)*Math.sin(x1);
            c1 = Math.sin(y1);
            a2 = Math.cos(y2)*Math.cos(x2);
            b2 = Math.cos(y2)*Math.sin(x2);
            c2 = Math.sin(y2);
            a3 = Math.cos(y3)*Math.cos(x3);
            b3 = Math.cos(y3)*Math.sin(x3);
            c3 = Math.sin(y3);
            v = (a2*a2+b2*b2+c2*c2);
            coe1 = v/(a2*a1+b2*b1+c2*c1);
            at1 = coe1*a1-a2;
            bt1 = coe1*b1-b2;
            ct1 = coe1*c1-c2;
            coe3 = v/(a2*a3+b2*b3+c2*c3);
            at3 = coe3*a3-a2;
            bt3 = coe3*b3-b2;
            ct3 = coe3*c3-c2;
            anl = bt3*ct1-ct3*bt1;
            bnl = ct3*at1-at3*ct1;
            cnl = at3*bt1-bt3*at1;
            degree = Math.acos((at3*at1+bt3*bt1+ct3*ct1)/(Math.sqrt(at3*at3+bt3*bt3+ct3*ct3)*Math.sqrt(at1*at1+bt1*bt1+ct1*ct1)));
            if(( (a2 != 0) ? (anl / a2) : ((b2 != 0) ? (bnl / b2) : (cnl / c2))) > 0) {
                degreeSum1 += degree;
                count1++;
            }else {
                degreeSum2 += degree;
                count2++;
            }
        }
        //尾点
        x1 = this.xs[i-1]*Sphere.RADIAN;
        // The last vertex wraps forward to point 0 as its successor.
        y1 = this.ys[i-1]*Sphere.RADIAN;
        x2 = this.xs[i] *Sphere.RADIAN;
        y2 = this.ys[i] *Sphere.RADIAN;
        x3 = this.xs[0] *Sphere.RADIAN;
        y3 = this.ys[0] *Sphere.RADIAN;
        a1 = Math.cos(y1)*Math.cos(x1);
        b1 = Math.cos(y1)*Math.sin(x1);
        c1 = Math.sin(y1);
        a2 = Math.cos(y2)*Math.cos(x2);
        b2 = Math.cos(y2)*Math.sin(x2);
        c2 = Math.sin(y2);
        a3 = Math.cos(y3)*Math.cos(x3);
        b3 = Math.cos(y3)*Math.sin(x3);
        c3 = Math.sin(y3);
        v = (a2*a2+b2*b2+c2*c2);
        coe1 = v/(a2*a1+b2*b1+c2*c1);
        at1 = coe1*a1-a2;
        bt1 = coe1*b1-b2;
        ct1 = coe1*c1-c2;
        coe3 = v/(a2*a3+b2*b3+c2*c3);
        at3 = coe3*a3-a2;
        bt3 = coe3*b3-b2;
        ct3 = coe3*c3-c2;
        anl = bt3*ct1-ct3*bt1;
        bnl = ct3*at1-at3*ct1;
        cnl = at3*bt1-bt3*at1;
        degree = Math.acos((at3*at1+bt3*bt1+ct3*ct1)/(Math.sqrt(at3*at3+bt3*bt3+ct3*ct3)*Math.sqrt(at1*at1+bt1*bt1+ct1*ct1)));
        if(( (a2 != 0) ? (anl / a2) : ((b2 != 0) ? (bnl / b2) : (cnl / c2))) > 0) {
            degreeSum1 += degree;
            count1++;
        }else {
            degreeSum2 += degree;
            count2++;
        }
        // tempSum1 keeps the positive-side angles and counts each other angle as 2π minus itself.
        // tempSum2 does the reverse.
        double tempSum1  = degreeSum1 + (2*Math.PI*count2 - degreeSum2);
        double tempSum2 = 2*Math.PI*count1 - degreeSum1 + degreeSum2;
        // Example: a small square with all four turns on the positive side has degreeSum1 ≈ 2π and
        // degreeSum2 = 0. That gives tempSum1 ≈ 2π and tempSum2 ≈ 6π, and the 4π limit picks
        // tempSum1.
        if(degreeSum1 > degreeSum2 ){
            // The two candidates' excesses over (n-2)π add up to 4π (a region and the rest of the
            // sphere); the one under 2π, the smaller region, is chosen.
            return tempSum1 < ((xs.length-2)*Math.PI+2*Math.PI) ? tempSum1 : tempSum2;
        }
        return tempSum2 < ((xs.length-2)*Math.PI+2*Math.PI) ? tempSum2 : tempSum1;

    }

    /**
     * 路径
     * @return 路径
     */
    public final GeneralPath path() {
        if (this.path != null){
            return this.path;
        }
        // Coordinates are used as plane x/y here with no spherical correction. The capacity hint
        // is the point count.
        this.path = new GeneralPath(GeneralPath.WIND_NON_ZERO, this.n);
        this.path.moveTo(this.xs[0], this.ys[0]);
        for (int i = 1; i < this.n; i++) {
            this.path.lineTo(this.xs[i], this.ys[i]);
        }
        this.path.lineTo(this.xs[0], this.ys[0]);
        this.path.closePath();
        return this.path;
    }

    /**
     * 矩形
     * @return 多边形包裹的矩形
     */
    public final Rectangle2D rectangle() {
        return this.path().getBounds2D();
    }

    /**
     * 坐标位是否在多边形内
     * @param x x
     * @param y y
     * @return true:包含
     */
    public final boolean contains(final double x, final double y) {
        // Containment follows the non-zero winding rule set when the path was built.
        return this.path().contains(x, y);
    }

}
