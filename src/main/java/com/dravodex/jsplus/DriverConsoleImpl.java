/*
 * Holds the console's default settings and statement patterns as constants: regexes that sort an
 * input line into a Console function call, a Console assignment, a query (SELECT, SHOW, DESC,
 * EXPLAIN, VALUES) or a CALL, plus defaults for paging, display, command characters, tasks, export
 * and import. Every field is implicitly public, static and final, and only the AES key is computed
 * at run time.
 */
package com.dravodex.jsplus;

import com.dravodex.tool.CommonTools;

public interface DriverConsoleImpl {

    String VERSION = "25.1105.15 (Build 2025.11.05)";

    //控制台功能语句正则串
    String CONSOLE_FUN_REGEX = "^(Console\\.)([A-Za-z0-9_]+)[ ]*\\((.*)\\)[ ]*$";//console function regex
    //控制台对象语句正则串
    String CONSOLE_VAR_REGEX = "^(Console\\.)[A-Za-z0-9_]+[ ]*\\=.*$";//console object regex
    //查询语句正则串
    String SELECT_REGEX = "^(SELECT|SHOW|DESC|EXPLAIN|VALUES)[ ]{1,}.*$";//select object regex
    //存储过程语句正则串
    String CALL_REGEX = "^(CALL)[ ]{1,}.*$";//call object regex

    Integer DEFAULT_QueryCursorStart = 0;//查询起始行，行指给定的行号，第一行的下标为0

    Integer DEFAULT_QueryMaxRows = 1000;//查询返回的最大行数限制

    Integer DEFAULT_ColumnWidth = 10;//显示列返回的最小宽度

    String DEFAULT_CommandEnd = ";";//命令行命令结束符号

    String DEFAULT_CommandCancel = "!";//命令行命令取消字符

    String DEFAULT_CommandHistory = "#";//查询历史命令快捷字符

    Integer DEFAULT_ColumnCut = 100;//数据显示的最大长度

    Boolean DEFAULT_WriteHistory = true;//是否允许每次查询结果都记录到文件中

    Boolean DEFAULT_AutoCommit = false;//操作是否自动提交，数据修改命令后导致的变更

    Boolean DEFAULT_ShowResultHeader = true;//控制台是否显示结果的表头

    Boolean DEFAULT_ShowResultBody = true;//控制台是否显示结果的数据行

    Boolean DEFAULT_ShowResultFooter = true;//控制台是否显示结果的结果信息

    /**
     * Dots separate the date parts; DEFAULT_DateFormat and DEFAULT_TimeFormat are the two halves
     * of this pattern.
     */
    String DEFAULT_DateTimeFormat = "yyyy.MM.dd HH:mm:ss.SSSSSS";

    String DEFAULT_DateFormat = "yyyy.MM.dd";

    String DEFAULT_TimeFormat = "HH:mm:ss.SSSSSS";


    //连接命名
    String DEFAULT_Name = "jdbc";

    //任务定时器，可以定时的触发（db.task），方便做定时任务
    Long DEFAULT_TaskTimer = 0L; //TaskTimer = 毫秒数
    //任务提交的语句
    String DEFAULT_Task = null;

    Boolean DEFAULT_ShowTaskLog = true;


    //数据文件的起始游标
    Integer DEFAULT_ExportCursorStart = 0;

    //数据文件自动换行的行数设定
    Integer DEFAULT_ExportMaxFileSize = 100;

    //设置数据文件允许导出的最多数据行数
    Integer DEFAULT_ExportMaxRows = 50000000;

    //批量写入的行数
    Integer DEFAULT_BatchSize = 100;

    //数据文件输出的定时器（毫秒）
    Long DEFAULT_ExportTimer = 1000L;

    //在执行导出的时候，列命名的大小写处理方式
    String DEFAULT_ExportUpperOrLowerCase = "Original";

    //数据文件引号设置
    String DEFAULT_Quote = "%s";

    //执行存储函数
    String DEFAULT_CallStoredProcedureFun = "callAndReturnRows";

    //js的执行引擎
    String DEFAULT_ScriptEngine = "nashorn";

    //数据文件默认排序
    String DEFAULT_ExportOrderBy = "";

    /**
     * Export and import both default to a comma separator.
     */
    String DEFAULT_ExportSplit = ",";

    String DEFAULT_ImportSplit = ",";

    /**
     * Generated once, when the type is first initialised, so it stays fixed within a run but
     * differs between JVM starts.
     */
    String DEFAULT_AesKey = CommonTools.generateId(256);

}
