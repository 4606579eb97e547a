package com.dratador.tablet;

/**
 * Execute Result Key
 */
public class ExecuteResultKey {
    
    /** 命令发送相关的结果信息 **/
    // 初始状态值（该值表示当前还未执行命令或者命令还未返回结果）
    public final static int COMMAND_RESULT_NONE = 0x00;
    // 命令执行成功
    public final static int COMMAND_RESULT_SUCCESS = 0x01;
    // 执行过程中，由于通讯故障或返回错误而导致失败
    public final static int COMMAND_RESULT_COMMUNICATION_FAIL = 0x02;
    // 执行过程中，由于location ID错误、设定命令失败、对象未注册等错误而导致失败
    public final static int COMMAND_RESULT_COMMAND_FAIL = 0x03;
    // 执行命令时，由于other原因而导致失败
    public final static int COMMAND_RESULT_EXEC_FAIL = 0x04;

}
