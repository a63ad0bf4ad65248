/*
 * Checks the script's expression evaluator and the kidoku flags, each on a game started from a
 * short initial script.
 */
package net.torrario.avg.dolphindivers_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExpressionTest extends AvgTestBase {

	@Test
	public void operatorsPrecedenceAndBrackets() throws Exception {
		TScript s = start("#set f1 6\n#set s2 4\n#keywait\n").tScript;
		until(20);
		// Operators of equal precedence group left to right: 5-3+1 is (5-3)+1 = 3, and 8/2/2 is
		// (8/2)/2 = 2.
		assertEquals(3, s.getExpression("5-3+1"));
		assertEquals(2, s.getExpression("8/2/2"));
		assertEquals(14, s.getExpression("2+3*4"));
		assertEquals(20, s.getExpression("(2+3)*4"));
		assertEquals(-6, s.getExpression("3*-2"));
		assertEquals(10, s.getExpression("f1+s2"));
		assertTrue(s.checkExpression("f1>s2&&!(f1==5)"));
		assertTrue(s.checkExpression("f1<=6||0"));
		// f1 is 6, so 6%2 is 0, which counts as false.
		assertFalse(s.checkExpression("f1%2"));
		// ~4 clears bit 2, so masked with 7 it leaves 3.
		assertEquals(~4 & 7, s.getExpression("~s2&7"));
	}

	@Test(expected = ArithmeticException.class)
	public void divisionByZeroInAnExpressionThrows() throws Exception {
		start("#keywait\n").tScript.getExpression("1/0");
	}

	@Test
	public void kidokuMarksReadMessages() throws Exception {
		// #kidoku 100 numbers the first message 100 and the next 101; the first message ends at a
		// line of an asterisk followed by spaces.
		start("#kidoku 100\nfirst\n*          \nsecond\n*\n");
		message();
		assertTrue(avg.globaldata.flags.getKidokuFlag(100));
		assertFalse(avg.globaldata.flags.getKidokuFlag(101));
		tap(400, 240);
		message();
		assertTrue(avg.globaldata.flags.getKidokuFlag(101));
	}
}
