package sek.ase.auditor.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AseUtils
{
	/**
	 * The run value of an ASE configuration option, such as 'enable monitoring', or -1 when the
	 * server has no option of that name.
	 */
	public static int getAseConfigRunValue(Connection conn, String configName)
	throws SQLException
	{
		String sql = ""
			+ "select c.value \n"
			+ "from master.dbo.sysconfigures s, master.dbo.syscurconfigs c \n"
			+ "where s.config = c.config \n"
			+ "  and s.name = ? \n"
			+ "";

		try (PreparedStatement pstmnt = conn.prepareStatement(sql))
		{
			pstmnt.setString(1, configName);
			try (ResultSet rs = pstmnt.executeQuery())
			{
				int runValue = -1;
				while (rs.next())
					runValue = rs.getInt(1);
				return runValue;
			}
		}
	}

	public static String sqlExceptionOrWarningSingleToString(SQLException ex)
	{
		return "Msg=" + ex.getErrorCode() + ", SQLState=" + ex.getSQLState() + ", Text='" + (ex.getMessage() == null ? "" : ex.getMessage().trim()) + "'";
	}

	/** Every exception or warning of the chain, separated by " | ". */
	public static String sqlExceptionOrWarningAllToString(SQLException ex)
	{
		StringBuilder sb = new StringBuilder();
		for (SQLException e = ex; e != null; e = e.getNextException())
			sb.append(sb.length() == 0 ? "" : " | ").append(sqlExceptionOrWarningSingleToString(e));
		return sb.toString();
	}
}
