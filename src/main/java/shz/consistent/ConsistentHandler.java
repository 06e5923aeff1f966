package shz.consistent;

/**
 * 一致性处理器
 *
 */
public interface ConsistentHandler<ID> {

    /**
     * 尝试(一般使用一致性表)
     *
     * @param id
     *        一致性id
     */
    boolean try0(ID id);

    /**
     * 确认(一般从一致性表放入库)
     *
     * @param id
     *        一致性id
     * @see #try0(ID)
     */
    void confirm(ID id);

    /**
     * 取消(一般标注错误，不删除，查询删除)
     *
     * @param id
     *        一致性id
     * @see #try0(ID)
     */
    void cancel(ID id);

}
