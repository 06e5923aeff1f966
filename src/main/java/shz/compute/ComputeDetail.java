package shz.compute;

/**
 * 计算参数
 *
 * @see ComputeEnum#compute(ComputeDetail)
 */
public interface ComputeDetail<T, D extends ComputeDetail<T, D>> {
}
