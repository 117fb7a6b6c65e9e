/*
 * Rewrites SELECT statements just before MyBatis prepares them, appending a row filter taken from
 * the current visibility scope. intercept reads the scope from DataVisibilityContext and returns
 * early when everything is visible or the statement is not a SELECT. Otherwise it parses the SQL
 * with JSqlParser and hands it to injectDataScope. That method looks up the main FROM table in
 * DataScopeTables, asks buildCondition for a filter expression and ANDs it onto any existing
 * WHERE. The rewritten text goes back into the delegate's BoundSql through MetaObject before
 * proceed, so the JDBC statement is prepared from it.
 */
package com.crm.auth.security;

import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.crm.base.annotation.DataScope;
import com.crm.base.security.DataVisibilityContext;
import com.crm.base.security.VisibilityScope;

import java.sql.Connection;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;

/**
 * 数据权限拦截器。
 *
 * 拦截 {@link StatementHandler#prepare}（经 PluginUtils.realTarget 取到被代理的真实对象），
 * 对 SELECT 按 {@link DataVisibilityContext} 的 {@link VisibilityScope} 注入 SQL AND 条件：
 *
 *   OWNER       → owner_column = 当前用户
 *   DEPARTMENTS → dept_column IN (可见部门集合)
 *   ALL_VISIBLE → 不注入
 *   NONE_VISIBLE→ 注入恒假条件 1=0
 *
 * 仅对挂了 {@code @DataScope} 的表注入；无 @DataScope 的表一律放行。
 */
@Slf4j
@Intercepts({
        // prepare runs once the SQL text is fixed but before the JDBC statement is created from
        // the BoundSql, so a change made here still takes effect.
        @Signature(type = StatementHandler.class, method = "prepare",
                args = {Connection.class, Integer.class})
})
@RequiredArgsConstructor
public class DataScopeInterceptor implements Interceptor {

    // Registry of tables to filter: a table gets a condition only when find returns a @DataScope
    // for it.
    private final DataScopeTables tables;

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // The scope is checked before any reflection or parsing, so the ALL_VISIBLE path costs
        // only a context read.
        VisibilityScope scope = DataVisibilityContext.currentScope();
        if (scope.kind() == VisibilityScope.Kind.ALL_VISIBLE) {
            return invocation.proceed();
        }

        // realTarget unwraps nested plugin proxies so MetaObject sees a concrete handler; the
        // delegate.* paths below expect a handler with a delegate field, such as MyBatis'
        // RoutingStatementHandler.
        StatementHandler handler = PluginUtils.realTarget(invocation.getTarget());
        MetaObject metaObject = SystemMetaObject.forObject(handler);
        MappedStatement ms = (MappedStatement) metaObject.getValue("delegate.mappedStatement");
        BoundSql boundSql = handler.getBoundSql();
        String originalSql = boundSql.getSql();

        // 仅改写 SELECT
        if (ms.getSqlCommandType() != SqlCommandType.SELECT) {
            // INSERT, UPDATE and DELETE run unfiltered, even under OWNER or NONE_VISIBLE.
            return invocation.proceed();
        }

        try {
            Statement stmt = CCJSqlParserUtil.parse(originalSql);
            if (!(stmt instanceof Select)) {
                // A parse result that is not a Select runs unchanged.
                return invocation.proceed();
            }
            String newSql = injectDataScope((Select) stmt, scope);
            // injectDataScope returns the deparsed text even when it adds no condition, so a
            // formatting difference from the original also counts as a change and the deparsed SQL
            // is written back.
            if (!newSql.equals(originalSql)) {
                // 改写 BoundSql 再 proceed
                metaObject.setValue("delegate.boundSql.sql", newSql);
                log.debug("数据权限 SQL 注入完成");
            }
        } catch (JSQLParserException e) {
            // 解析失败无法注入数据权限，拒绝执行原 SQL
            log.warn("SQL 解析失败，无法注入数据权限: {}", e.getMessage());
            throw e;
        }
        return invocation.proceed();
    }

    /**
     * 对单条 SELECT 按主表注入数据权限条件（仅 PlainSelect、仅挂 @DataScope 的表）。
     * 注：FROM 子查询 / JOIN 内表不递归注入。
     */
    private String injectDataScope(Select select, VisibilityScope scope) throws JSQLParserException {
        // Set operations such as UNION are not PlainSelect, so they get no filter.
        if (!(select instanceof PlainSelect plainSelect)) {
            return select.toString();
        }
        FromItem fromItem = plainSelect.getFromItem();
        if (fromItem == null) {
            return select.toString();
        }
        // Only the first FROM item is checked. An aliased table is matched by its bare name, and a
        // subquery yields null and so is left unfiltered.
        String tableName = extractTableName(fromItem);
        DataScope anno = tables.find(tableName);
        if (anno == null) {
            return select.toString(); // 非业务表 / 无 @DataScope → 放行
        }
        Expression condition = buildCondition(scope, anno);
        if (condition == null) {
            return select.toString(); // ALL_VISIBLE 已在 intercept 早返回，兼容防御
        }
        Expression where = plainSelect.getWhere();
        // 既有 WHERE 时以 AND 拼接条件
        plainSelect.setWhere(where == null ? condition : new AndExpression(where, condition));
        return select.toString();
    }

    private String extractTableName(FromItem fromItem) {
        // Subqueries and other non-Table items give null, which DataScopeTables.find treats as an
        // unregistered table.
        if (fromItem instanceof Table) {
            return ((Table) fromItem).getName();
        }
        return null;
    }

    private Expression buildCondition(VisibilityScope scope, DataScope anno) {
        // The switch expression lists every Kind with no default, so adding a Kind stops
        // compilation here until it is handled.
        return switch (scope.kind()) {
            // Example: with ownerId 42 and an ownerColumn of owner_id, this yields owner_id = 42.
            case OWNER -> new EqualsTo(new Column(anno.ownerColumn()), new LongValue(scope.ownerId()));
            case DEPARTMENTS -> deptInCondition(anno, scope.deptIds());
            case NONE_VISIBLE -> impossibleCondition();
            case ALL_VISIBLE -> null;
        };
    }

    // The ids keep the list's order; deptIds [3, 7] with a deptColumn of dept_id give dept_id IN
    // (3, 7).
    private Expression deptInCondition(DataScope anno, List<Long> deptIds) {
        ParenthesedExpressionList list = new ParenthesedExpressionList(deptIds.stream()
                .<Expression>map(id -> new LongValue(id))
                .collect(Collectors.toList()));
        return new InExpression(new Column(anno.deptColumn()), list);
    }

    /** 恒假条件 1=0 */
    private Expression impossibleCondition() {
        // Keeps the statement valid while matching no rows, so the query returns an empty result
        // instead of failing.
        return new EqualsTo(new LongValue(1), new LongValue(0));
    }

    // Plugin.wrap proxies only targets that implement an intercepted type, here StatementHandler;
    // other targets come back unchanged.
    @Override
    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    // No plugin properties are read.
    @Override
    public void setProperties(Properties properties) {
    }
}
