/*
 * Builds SQL statement text (CREATE, DROP, INSERT, UPDATE, DELETE, ALTER) and WHERE-clause
 * fragments by joining strings, and packs UUID collections into a byte array and back. Values
 * embedded as literals pass through convertValue2String, which writes Double, Integer, Long and
 * Float bare and wraps everything else in a quote string, escaping String contents with
 * escapeStringSql. Most builders return an empty string when a required argument is null or array
 * lengths disagree, while the two drop builders return null. The parametrized builders emit "?"
 * placeholders in keySet order, so the caller must bind values in that same order; the
 * whereFragment overloads instead put literals in place of "?" directly.
 */
package shared.onyx.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import shared.onyx.location.BoundingBox;
import shared.onyx.location.ClusterAddressSet;
import shared.onyx.util.VectorNS;

public class SqlHelper
{
    /**
     * Single quote that escapeStringSql compares against: when the active quote character equals
     * it, an embedded quote is doubled rather than given a backslash.
     */
    static final String sqliteQuoteChar  = "'"; //$NON-NLS-1$
    /**
     * Quote string wrapped around every value literal the builders emit; the createSqlInsertString
     * overloads quote column names with a backtick instead.
     */
    static final String quoteChar        = "'"; //$NON-NLS-1$

    /**
     * Expects fieldsAndValues to alternate name and value: even indices are column names quoted
     * with backticks, odd indices are values. For {"id", 5, "name", "Bo"} on table t this yields
     * INSERT INTO t (`id`,`name` ) VALUES(5,'Bo'). With an odd length the last name has no value,
     * so the two lists differ in length.
     */
    public static String createSqlInsertString(String tableName, Object[] fieldsAndValues)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO "); //$NON-NLS-1$
        sb.append(tableName);
        sb.append(" ("); //$NON-NLS-1$
        appendValues(sb, fieldsAndValues, 0, 2, "`", ","); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(" )"); //$NON-NLS-1$
        sb.append(" VALUES("); //$NON-NLS-1$
        appendValues(sb, fieldsAndValues, 1, 2, quoteChar, ","); //$NON-NLS-1$
        sb.append(")"); //$NON-NLS-1$
        return sb.toString();
    }

    /**
     * Visits every increment-th element starting at startidx and writes each through
     * convertValue2String. The separator goes before every element except the first one visited,
     * so nothing needs trimming afterwards. An increment of 2 picks one half of a name/value
     * array, and an increment of 1 takes every element.
     */
    private static void appendValues(StringBuilder sb, Object[] values, int startidx, int increment, String quoteChar, String sepChar)
    {
        for (int i = startidx; i < values.length; i += increment)
        {
            if (i > startidx)
            {
                sb.append(sepChar);
            }
            convertValue2String(sb, values[i], quoteChar);
        }

    }

    /**
     * Missing values are padded rather than rejected: when fieldValues is null or shorter than
     * fieldNames, each missing position becomes an empty quoted literal (''). Entries in
     * fieldValues beyond fieldNames.length are ignored.
     */
    public static String createSqlInsertString(String tableName, String[] fieldNames, String[] fieldValues)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO "); //$NON-NLS-1$
        sb.append(tableName);
        sb.append(" ("); //$NON-NLS-1$
        for (int i = 0; i < fieldNames.length; i++)
        {
            if (i > 0)
            {
                sb.append(',');
            }
            convertValue2String(sb, fieldNames[i], "`"); //$NON-NLS-1$
        }
        sb.append(" )"); //$NON-NLS-1$
        sb.append(" VALUES("); //$NON-NLS-1$
        for (int i = 0; i < fieldNames.length; i++)
        {
            if (i > 0)
            {
                sb.append(',');
            }

            convertValue2String(sb, (fieldValues != null && i < fieldValues.length) ? fieldValues[i] : null, quoteChar);
        }
        sb.append(")"); //$NON-NLS-1$
        return sb.toString();
    }

    /**
     * Chooses the literal form by runtime type. Null becomes two quote strings in a row, an empty
     * quoted literal rather than SQL NULL. A String is escaped and quoted, and the four boxed
     * number types are written bare via toString. Any other object is quoted around its toString
     * without escaping. For example, 3.5 gives 3.5, "it's" with quote ' gives 'it''s', and
     * Boolean.TRUE gives 'true'.
     */
    private static void convertValue2String(StringBuilder sb, Object obj, String quoteStr)
    {
        if (obj == null)
        {
            sb.append(quoteStr).append(quoteStr);
        }
        else if (obj instanceof String)
        {
            sb.append(quoteStr);
            sb.append(escapeStringSql((String) obj, quoteStr));
            sb.append(quoteStr);
        }
        else if ((obj instanceof Double) || (obj instanceof Integer)
                || (obj instanceof Long) || (obj instanceof Float))
        {
            sb.append(obj.toString());
        }
        else
        {
            sb.append(quoteStr);
            sb.append(obj.toString());
            sb.append(quoteStr);
        }
    }

    /**
     * Copies str one character at a time. Every branch appends the character unchanged except the
     * one that matches the first character of quoteStr. That character is doubled when it is the
     * single quote and otherwise gets a backslash in front. With quoteStr "`", a`b becomes a\`b;
     * with "'", O'Neil becomes O''Neil. An empty str returns an empty string.
     */
    public static String escapeStringSql(String str, String quoteStr)
    {
        StringBuilder sb = new StringBuilder();
        int limit = str.length();
        for (int i = 0; i < limit; i++)
        {
            char ch = str.charAt(i);
            if ('a' <= ch && ch <= 'z')
            {
                sb.append(ch);
            }
            else if ('A' <= ch && ch <= 'Z')
            {
                sb.append(ch);
            }
            else if ('0' <= ch && ch <= '9')
            {
                sb.append(ch);
            }
            else if (ch == 'Ä' || ch == 'ä' || ch == 'Ü' || ch == 'ü' || ch == 'Ö' || ch == 'ö')
            {
                sb.append(ch);
            }
            else if (ch == '@')
            {
                sb.append(ch);
            }
            else if (ch == ' ')
            {
                sb.append(ch);
            }
            else if (ch == '(')
            {
                sb.append(ch);
            }
            else if (ch == ')')
            {
                sb.append(ch);
            }
            else if (ch == '[')
            {
                sb.append(ch);
            }
            else if (ch == ']')
            {
                sb.append(ch);
            }
            else if (ch == '{')
            {
                sb.append(ch);
            }
            else if (ch == '}')
            {
                sb.append(ch);
            }
            else if (ch == '=')
            {
                sb.append(ch);
            }
            else if (ch == 'ß')
            {
                sb.append(ch);
            }
            else if (ch == '.')
            {
                sb.append(ch);
            }
            else if (ch == '?')
            {
                sb.append(ch);
            }
            else if (ch == '!')
            {
                sb.append(ch);
            }
            else if (ch == '-')
            {
                sb.append(ch);
            }
            else if (ch == '_')
            {
                sb.append(ch);
            }
            else if (ch == ',')
            {
                sb.append(ch);
            }
            else if (ch == '<')
            {
                sb.append(ch);
            }
            else if (ch == '>')
            {
                sb.append(ch);
            }
            else if (ch == ':')
            {
                sb.append(ch);
            }
            else if (ch == ';')
            {
                sb.append(ch);
            }
            else if (ch == ',')
            {
                sb.append(ch);
            }
            else if (ch == '\r')
            {
                sb.append(ch);
            }
            else if (ch == '\n')
            {
                sb.append(ch);
            }
            else if (quoteStr.charAt(0) == ch)
            {
                // Doubling is the escape form for the single quote; any other quote character gets
                // the backslash form below.
                if (ch == sqliteQuoteChar.charAt(0))
                {
                    sb.append(ch); // as substitution of escaping
                    sb.append(ch);
                }
                else
                {
                    sb.append('\\'); // use c-like escape character '\'
                    sb.append(ch);
                }
            }
            else if (ch == '\'')
            {
                sb.append(ch);
            }
            else if (ch == '´')
            {
                sb.append(ch);
            }
            else if (ch == '`')
            {
                sb.append(ch);
            }
            else if (ch == '"')
            {
                sb.append(ch);
            }
            else
            {
                sb.append(ch);
            }
        }

        return sb.toString();
    }

    /**
     * Wraps the single column in an array and delegates, so a null indexName still gets a
     * generated name.
     */
    public static String createIndexStatement(String tableName, String columnName, String indexName, boolean ifNotExists)
    {
        return createIndexStatement(tableName, new String[] { columnName }, indexName, ifNotExists);
    }

    /**
     * Returns an empty string when tableName or columnNames is null, and replaces a null indexName
     * with a generated one. Columns are joined with a comma and two spaces: table t, columns a and
     * b, no name and ifNotExists true give CREATE INDEX IF NOT EXISTS t__a_b ON t (a,  b);
     */
    public static String createIndexStatement(String tableName, String[] columnNames, String indexName, boolean ifNotExists)
    {
        StringBuilder sb = new StringBuilder();
        if ((tableName != null) && (columnNames != null))
        {
            if (indexName == null)
            {
                indexName = createIndexName(tableName, columnNames);
            }
            sb.append("CREATE INDEX ");
            if (ifNotExists)
            {
                sb.append("IF NOT EXISTS ");
            }
            sb.append(indexName);
            sb.append(" ON ");
            sb.append(tableName);
            sb.append(" (");
            addCommaSeperatedStrings(sb, columnNames, ",  ", 0);
            sb.append(");");
        }
        return sb.toString();
    }

    /**
     * Joins the table name, a double underscore and each column followed by an underscore, then
     * deletes the final underscore: t with a and b gives t__a_b.
     */
    private static String createIndexName(String tableName, String[] columnNames)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(tableName).append("__");
        for (String columnName : columnNames)
        {
            sb.append(columnName).append("_");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Unlike the builders that return an empty string, this one returns null when indexName is
     * null.
     */
    public static String dropIndexStatement(String indexName, boolean ifExists)
    {
        String statement = null;
        if (indexName != null)
        {
            statement = "DROP INDEX " + (ifExists ? "IF EXISTS " : "") + indexName + ";";
        }
        return statement;
    }

    /**
     * Returns null, not an empty string, when tableName is null. With ifExists, IF EXISTS is
     * added, so dropping a table that does not exist is not an error in SQLite.
     */
    public static String dropTableStatement(String tableName, boolean ifExists)
    {
        String statement = null;
        if (tableName != null)
        {
            statement = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + tableName + ";";
        }
        return statement;
    }

    /**
     * Appends each string followed by the separator, then removes one separator's length from the
     * end of the builder, so the separator only sits between items. The set's own iteration order
     * decides the column order.
     */
    public static void addCommaSeperatedStrings(StringBuilder sb, Set<String> strings, String seperatorChar, int startIndex)
    {
        for (String str : strings)
        {
            sb.append(str + seperatorChar);
        }
        if (sb.length() >= seperatorChar.length())
        {
            sb.delete(sb.length() - seperatorChar.length(), sb.length());
        }
    }

    /**
     * Uses the same trailing-separator scheme as the Set overload but begins at startIndex, so
     * earlier entries are left out: {a,b,c} with separator ", " and startIndex 1 appends b, c.
     */
    public static void addCommaSeperatedStrings(StringBuilder sb, String[] strings, String seperatorChar, int startIndex)
    {
        for (int i = startIndex; i < strings.length; i++)
        {
            sb.append(strings[i] + seperatorChar);
        }
        if (sb.length() >= seperatorChar.length())
        {
            sb.delete(sb.length() - seperatorChar.length(), sb.length());
        }
    }

    /**
     * Uses a bare comma and starts at the first element.
     */
    public static void addCommaSeperatedStrings(StringBuilder sb, String[] strings)
    {
        addCommaSeperatedStrings(sb, strings, ",", 0);
    }

    /**
     * Writes string count times with the separator between copies. parametrizedInsertStatement
     * uses it for placeholders: count 3 with ",  " gives ?,  ?,  ?.
     */
    public static void addCommaSeperatedString(StringBuilder sb, String string, int count, String seperatorChar)
    {
        for (int i = 0; i < count; i++)
        {
            sb.append(string + seperatorChar);
        }
        if (sb.length() >= seperatorChar.length())
        {
            sb.delete(sb.length() - seperatorChar.length(), sb.length());
        }
    }


    /**
     * Delegates with isVirtual false, producing an ordinary table.
     */
    public static String createTableStatement(String tableName, String[] columnNames, String[] columnTypes, boolean ifNotExists)
    {
        return createTableStatement(tableName, columnNames, columnTypes, ifNotExists, false);
    }

    /**
     * Requires a non-null name, at least one column and exactly one type per column; otherwise it
     * returns an empty string. With isVirtual true it emits CREATE VIRTUAL TABLE ... USING FTS3,
     * the SQLite full-text module that MATCH fragments query.
     */
    public static String createTableStatement(String tableName, String[] columnNames, String[] columnTypes, boolean ifNotExists, boolean isVirtual)
    {
        StringBuilder sb = new StringBuilder();
        if ((tableName != null) && (columnNames.length > 0) && (columnTypes.length == columnNames.length))
        {
            sb.append(isVirtual ? "CREATE VIRTUAL TABLE " : "CREATE TABLE ");
            if (ifNotExists)
            {
                sb.append("IF NOT EXISTS ");
            }
            sb.append(tableName);
            if (isVirtual)
            {
                sb.append(" USING FTS3");
            }
            sb.append(" (");

            for (int i = 0; i < columnNames.length; i++)
            {
                sb.append(columnNames[i]);
                sb.append(" ");
                sb.append(columnTypes[i]);
                sb.append(", ");
            }
            // Deletes only the comma of the trailing ", " and keeps the space, so columns a
            // INTEGER and b TEXT on table t end as CREATE TABLE t (a INTEGER, b TEXT );
            sb.delete(sb.length() - 2, sb.length() - 1);
            sb.append(");");
        }
        return sb.toString();
    }

    /**
     * Writes every value through convertValue2String, so numbers stay bare and strings are
     * escaped. Mismatched lengths, an empty column list or a null table yield an empty string.
     * columnNames and values must not be null, because their lengths are read.
     */
    public static String insertStatement(String tableName, String[] columnNames, Object[] values)
    {
        StringBuilder sb = new StringBuilder();
        if ((tableName != null) && (columnNames.length > 0) && (values.length == columnNames.length))
        {
            sb.append("INSERT INTO ");
            sb.append(tableName);
            sb.append(" (");

            addCommaSeperatedStrings(sb, columnNames, ", ", 0);

            sb.append(") VALUES (");
            appendValues(sb, values, 0, 1, quoteChar, ", ");
            sb.append(");");
        }
        return sb.toString();
    }

    /**
     * Column names come from values.keySet() and the placeholder count from values.size(), so
     * binding must follow that keySet order. For keys a and b: INSERT INTO t (a, b) VALUES (?,
     * ?);
     */
    public static String parametrizedInsertStatement(String tableName, IContentValues values)
    {
        StringBuilder sb = new StringBuilder();
        if (tableName != null)
        {
            sb.append("INSERT INTO ");
            sb.append(tableName);
            sb.append(" (");

            addCommaSeperatedStrings(sb, values.keySet(), ", ", 0);

            sb.append(") VALUES (");
            addCommaSeperatedString(sb, "?", values.size(), ",  ");
            sb.append(");");
        }
        return sb.toString();
    }

    /**
     * A non-null whereClause is required, so this never emits an UPDATE without WHERE. Each column
     * becomes name=literal, with the literal formed by convertValue2String.
     */
    public static String updateStatement(String tableName, String[] columnNames, Object[] values, String whereClause)
    {
        StringBuilder sb = new StringBuilder();
        if ((tableName != null) && (columnNames.length > 0) && (values.length == columnNames.length) && (whereClause != null))
        {
            sb.append("UPDATE ");
            sb.append(tableName);
            sb.append(" SET ");

            for (int i = 0; i < columnNames.length; i++)
            {
                sb.append(columnNames[i] + "=");
                convertValue2String(sb, values[i], quoteChar);
                sb.append(", ");
            }

            // Like createTableStatement, removes the comma of the last ", " and keeps its space
            // before WHERE.
            sb.delete(sb.length() - 2, sb.length() - 1);
            sb.append(" WHERE ");
            sb.append(whereClause);
            sb.append(";");
        }
        return sb.toString();
    }

    /**
     * Emits col=? for each key in keySet order; bind those values in that order, followed by any
     * arguments for placeholders inside whereClause. An empty values set or a null whereClause
     * gives an empty string. An empty whereClause passes that check, and the WHERE keyword is then
     * omitted.
     */
    public static String parametrizedUpdateStatement(String tableName, IContentValues values, String whereClause)
    {
        StringBuilder sb = new StringBuilder();
        if ((tableName != null) && (values.size() > 0) && (whereClause != null))
        {
            sb.append("UPDATE ");
            sb.append(tableName);
            sb.append(" SET ");

            for (String columnName : values.keySet())
            {
                sb.append(columnName + "=?, ");
            }

            sb.delete(sb.length() - 2, sb.length() - 1);
            if ((whereClause != null) && (whereClause.length() > 0))
            {
                sb.append(" WHERE ");
                sb.append(whereClause);
            }
            sb.append(";");
        }
        return sb.toString();
    }

    /**
     * Requires a whereClause; with a null one it returns an empty string rather than a DELETE of
     * the whole table.
     */
    public static String deleteStatement(String tableName, String whereClause)
    {
        StringBuilder sb = new StringBuilder();
        if ((tableName != null) && (whereClause != null))
        {
            sb.append("DELETE FROM ");
            sb.append(tableName);
            sb.append(" WHERE ");
            sb.append(whereClause);
            sb.append(";");
        }
        return sb.toString();
    }

    /**
     * Produces left [modifier] JOIN right ON left.col=right.col, for example orders LEFT JOIN
     * users ON orders.uid=users.id. A null joinModifier gives a plain JOIN, and any null table or
     * column yields an empty string.
     */
    public static String joinFragment(String tableNameLeft, String columnNameLeft, String tableNameRight, String columnNameRight, String joinModifier)
    {
        StringBuilder sb = new StringBuilder();
        if ((tableNameLeft != null) && (tableNameRight != null) && (columnNameLeft != null) && (columnNameRight != null))
        {
            sb.append(tableNameLeft + " ");
            if (joinModifier != null)
            {
                sb.append(joinModifier + " ");
            }
            sb.append("JOIN ");
            sb.append(tableNameRight);
            sb.append(" ON ");
            sb.append(tableNameLeft);
            sb.append(".");
            sb.append(columnNameLeft);
            sb.append("=");
            sb.append(tableNameRight);
            sb.append(".");
            sb.append(columnNameRight);
        }
        return sb.toString();
    }

    /**
     * Both bounds are formatted by convertValue2String, so numeric bounds stay bare: (ts BETWEEN
     * 10 AND 20). BETWEEN includes both ends.
     */
    public static String betweenFragment(String columnName, Object start, Object end)
    {
        StringBuilder sb = new StringBuilder();
        if ((columnName != null) && (start != null) && (end != null))
        {
            sb.append("(");
            sb.append(columnName);
            sb.append(" BETWEEN ");
            convertValue2String(sb, start, quoteChar);
            sb.append(" AND ");
            convertValue2String(sb, end, quoteChar);
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Each axis uses AND when start <= end and OR when start > end, so a box crossing the 180
     * degree meridian still matches: lon start 170 and end -170 give (lon >= 170 OR lon <= -170).
     * The two axes are combined with AND, and the bounds are appended in their numeric string form
     * without quotes.
     */
    public static String inBoundingBoxFragment(String latColumnName, String lonColumnName, BoundingBox boundingBox)
    {
        StringBuilder sb = new StringBuilder();
        if ((latColumnName != null) && (lonColumnName != null) && (boundingBox != null))
        {
            sb.append("( (");
            sb.append(latColumnName);
            sb.append(" >= ");
            sb.append(boundingBox.getLatStart());
            sb.append((boundingBox.getLatStart() <= boundingBox.getLatEnd() ? " AND " : " OR "));
            sb.append(latColumnName);
            sb.append(" <= ");
            sb.append(boundingBox.getLatEnd());
            sb.append(") AND (");
            sb.append(lonColumnName);
            sb.append(" >= ");
            sb.append(boundingBox.getLonStart());
            sb.append((boundingBox.getLonStart() <= boundingBox.getLonEnd() ? " AND " : " OR "));
            sb.append(lonColumnName);
            sb.append(" <= ");
            sb.append(boundingBox.getLonEnd());
            sb.append(") )");
        }
        return sb.toString();
    }

    /**
     * Each start value becomes col=start when mAddressRange is 0, or (col BETWEEN start AND
     * start+range) otherwise, and these terms are joined with OR. Start 100 with range 15 gives
     * (col BETWEEN 100 AND 115).
     */
    public static String betweenClusterAddressFragment(String columnName, ClusterAddressSet clusterAddresses)
    {
        StringBuilder sb = new StringBuilder();
        if ((columnName != null) && (clusterAddresses != null))
        {
            sb.append("(");
            for (long clusterAddressStart : clusterAddresses.mAddressStartValues)
            {
                if (clusterAddresses.mAddressRange == 0)
                {
                    sb.append(columnName);
                    sb.append("=");
                    sb.append(clusterAddressStart);
                }
                else
                {
                    sb.append("(");
                    sb.append(columnName);
                    sb.append(" BETWEEN ");
                    sb.append(clusterAddressStart);
                    sb.append(" AND ");
                    sb.append(clusterAddressStart + clusterAddresses.mAddressRange);
                    sb.append(")");
                }
                sb.append(" OR ");
            }
            //remove last OR
            if (sb.length() > 1)
            {
                // Deletes the three characters " OR" and keeps the trailing space before the
                // closing parenthesis. With no start values the builder holds only "(", so the
                // result is "()".
                sb.delete(sb.length() - 4, sb.length() - 1);
            }
            sb.append(")");
        }

        return sb.toString();
    }

    /**
     * Wraps each set's group from the overload above in a further OR chain, giving nested
     * parentheses such as ((col=5 ) OR (col=9 ) ).
     */
    public static String betweenClusterAddressFragment(String columnName, VectorNS<ClusterAddressSet> clusterAddresses)
    {
        StringBuilder sb = new StringBuilder();
        if ((columnName != null) && (clusterAddresses != null))
        {
            sb.append("(");
            for (ClusterAddressSet cas : clusterAddresses)
            {
                sb.append(betweenClusterAddressFragment(columnName, cas));
                sb.append(" OR ");
            }
            //remove last OR
            if (sb.length() > 1)
            {
                sb.delete(sb.length() - 4, sb.length() - 1);
            }
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Doubles embedded single quotes and wraps the pattern in single quotes for an FTS MATCH, for
     * example body MATCH 'rock''n'. The result is a String even though the return type is Object.
     */
    public static Object matchFragment(String columnName, String searchPattern)
    {
        StringBuilder sb = new StringBuilder();
        if ((columnName != null) && (searchPattern != null))
        {
            sb.append(columnName);
            sb.append(" MATCH '");
            sb.append(searchPattern.replace("'", "''"));
            sb.append("'");
        }

        return sb.toString();
    }

    /**
     * Quotes the pattern the same way as matchFragment but uses LIKE. Only quotes are changed, so
     * % and _ in searchPattern keep their wildcard meaning.
     */
    public static Object likeFragment(String columnName, String searchPattern)
    {
        StringBuilder sb = new StringBuilder();
        if ((columnName != null) && (searchPattern != null))
        {
            sb.append(columnName);
            sb.append(" LIKE '");
            sb.append(searchPattern.replace("'", "''"));
            sb.append("'");
        }

        return sb.toString();
    }

    /**
     * Turns each argument into an SQL literal and puts them in place of "?" in order. Null becomes
     * NULL, and any other value is single-quoted with its quotes doubled. "name=? AND id=?" with
     * {"O'Neil", null} gives name='O''Neil' AND id=NULL. A null whereArgs is passed on as null.
     */
    public static String whereFragment(String whereClause, String[] whereArgs)
    {
        String[] literalArgs = null;
        if (whereArgs != null)
        {
            literalArgs = new String[whereArgs.length];
            for (int i = 0; i < whereArgs.length; i++)
            {
                literalArgs[i] = (whereArgs[i] == null) ? "NULL" : "'" + whereArgs[i].replace("'", "''") + "'";
            }
        }
        return substituteWhereArgs(whereClause, literalArgs);
    }

    /**
     * Replaces "?" markers left to right with the next literal. The search resumes after the
     * inserted literal, so a "?" inside a substituted value is not replaced again. Surplus markers
     * stay as "?", surplus literals are ignored, and a null whereClause gives an empty string.
     */
    private static String substituteWhereArgs(String whereClause, String[] literalArgs)
    {
        StringBuilder sb = new StringBuilder(whereClause == null ? "" : whereClause);
        if (whereClause != null)
        {
            int argIndex = 0;
            for (int argPos = sb.indexOf("?", 0); (argPos >= 0) && (argIndex < literalArgs.length); argPos = sb.indexOf("?", argPos))
            {
                String literal = literalArgs[argIndex++];
                sb.replace(argPos, argPos + 1, literal);
                argPos += literal.length();
            }
        }

        return sb.toString();
    }

    /**
     * Writes the int bare: "id=?" with 7 gives id=7.
     */
    public static String whereFragment(String whereClause, int arg)
    {
        return substituteWhereArgs(whereClause, new String[] { Integer.toString(arg) });
    }

    /**
     * Writes the long bare, in the same way as the int overload.
     */
    public static String whereFragment(String whereClause, long arg)
    {
        return substituteWhereArgs(whereClause, new String[] { Long.toString(arg) });
    }

    /**
     * Single-value form of the array overload: null becomes NULL, and any other value is quoted
     * with its embedded single quotes doubled.
     */
    public static String whereFragment(String whereClause, String arg)
    {
        return substituteWhereArgs(whereClause, new String[] { arg == null ? "NULL" : "'" + arg.replace("'", "''") + "'" });
    }

    /**
     * Writes each UUID as 16 bytes, the most significant long and then the least significant long,
     * big-endian as DataOutputStream writes them, in the collection's iteration order. Three UUIDs
     * give a 48-byte array. Null or empty input returns null rather than an empty array.
     */
    public static byte[] uuidCollectionToBytes(Collection<UUID> uuids) throws IOException
    {
        byte[] bytes = null;

        if ((uuids != null) && (uuids.size() > 0))
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(uuids.size() * 16);
            DataOutputStream out = new DataOutputStream(byteStream);
            for (UUID childId : uuids)
            {
                out.writeLong(childId.getMostSignificantBits());
                out.writeLong(childId.getLeastSignificantBits());
            }

            out.flush();

            bytes = byteStream.toByteArray();
        }

        return bytes;
    }

    /**
     * Reads pairs of longs, 16 bytes per UUID, until no bytes remain, and rebuilds each UUID.
     * Duplicates collapse and order is not kept, because the result is a HashSet. Null or empty
     * input gives an empty set, and a length that is not a multiple of 16 makes readLong throw
     * EOFException.
     */
    public static HashSet<UUID> bytesToUuidHashset(byte[] bytes) throws IOException
    {
        HashSet<UUID> uuids = new HashSet<UUID>();
        if ((bytes != null) && (bytes.length > 0))
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            while (in.available() > 0)
            {
                long mostSignificantBits = in.readLong();
                long leastSignificantBits = in.readLong();
                uuids.add(new UUID(mostSignificantBits, leastSignificantBits));
            }
        }

        return uuids;
    }

    /**
     * Inserts both names as given, with no null checks and no trailing semicolon.
     */
    public static String renameTableStatement(String src, String dst)
    {
        return "ALTER TABLE " + src + " RENAME TO " + dst;
    }

    /**
     * Requires a non-null, non-empty category vector, otherwise returns an empty string. Each
     * Integer is unboxed and written bare, and the last comma is removed: {3, 7} gives cat IN
     * (3,7).
     */
    public static String inFragment(String columnName, VectorNS<Integer> categories)
    {
        StringBuilder sb = new StringBuilder();
        if ((columnName != null) && (categories != null) && (categories.size() > 0))
        {
            sb.append(columnName);
            sb.append(" IN (");
            for (int i : categories)
            {
                sb.append(i);
                sb.append(",");
            }
            sb.delete(sb.length() - 1, sb.length());
            sb.append(")");
        }
        return sb.toString();
    }

}
