/*
 * Velocity line directive #cal. It applies one arithmetic operation to a value and writes the
 * result into the template output. The operation comes from a quoted literal such as "*1.2": the
 * first character is the operator and the rest is the second operand. render checks the argument
 * count, parses both operands as BigDecimal, validates the operator with checkSymbol and computes
 * the result with cal. A wrong argument count or operator throws KDBizException with the template
 * location from getDetailLog. A null value writes nothing and returns true; an unparsable operand
 * or a zero divisor writes nothing and returns false.
 */
package kd.taxc.tsate.velocity;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.Node;

/**
 * @description: 自定义计算velocity指令，格式= #cal($value,"*1.2")
 */
public class Calculate extends Directive {

    Log logger = LogFactory.getLog(Calculate.class);

    /**
     * Allowed operators. checkSymbol looks up a one-character string in this string with indexOf.
     */
    private static final String SYMBOL = "+-*/";

    @Override
    public String getName() {
        return "cal";
    }

    @Override
    public int getType() {
        // LINE means the directive takes only its arguments and has no body closed by #end.
        return LINE;
    }

    @Override
    public boolean render(InternalContextAdapter internalContextAdapter, Writer writer, Node node) throws IOException, ResourceNotFoundException, ParseErrorException, MethodInvocationException {

        int size = node.jjtGetNumChildren();
        if(size != 2){
            StringBuilder detailLog = getDetailLog(node);
            detailLog.append( ResManager.loadKDString( " velocity错误：cal指令参数数量为2，实际数量","Calculate_0","taxc-tsate-mservice", new Object[0]) ).append(size);
            logger.error(detailLog.toString());
            throw new KDBizException(detailLog.toString());
        }

        Node child0 = node.jjtGetChild(0);
        // The first argument is evaluated against the context, so it can be a reference such as
        // $value or a literal. Its toString text must parse as a decimal.
        Object value = child0.value(internalContextAdapter);
        if(value == null){
            return true;
        }

        BigDecimal num1;
        try {
            num1 = new BigDecimal( value.toString() );
        } catch (NumberFormatException e) {
            return false;
        }

        // The second argument is taken as source text and is not evaluated. The literal of "*1.2"
        // still carries its quotes, which removeQuotationMark strips. With $value equal to 10,
        // this gives symbol "*", numbers "1.2" and the output 12.0.
        String calStr = node.jjtGetChild(1).literal();
        calStr = removeQuotationMark(calStr);
        // If the stripped string is empty, as with "" as the argument, substring(0,1) throws
        // StringIndexOutOfBoundsException instead of reaching the operator check.
        String symbol = calStr.substring(0,1);
        if(!checkSymbol(symbol)){
            StringBuilder detailLog = getDetailLog(node);
            detailLog.append( ResManager.loadKDString( " velocity错误：cal指令参数运算符号不符合规则，只能属于+-*/","Calculate_1","taxc-tsate-mservice", new Object[0]) ).append(size);
            logger.error(detailLog.toString());
            throw new KDBizException(detailLog.toString());
        }
        String numbers = calStr.substring(1);
        BigDecimal num2;
        try {
            num2 = new BigDecimal( numbers );
        } catch (NumberFormatException e) {
            return false;
        }

        BigDecimal result;
        try {
            result = cal(num1, symbol, num2);
        } catch (ArithmeticException e) {
            return false;
        }
        // toPlainString keeps exponent notation out of the output, so a result of 1E+3 is written
        // as 1000.
        writer.write(result.toPlainString());

        return true;
    }

    private String removeQuotationMark(String str){
        // Strips at most one leading and one trailing quote mark. The two ends are checked
        // separately, so a mismatched pair such as "x' is also stripped.
        if (str.startsWith("\"")||str.startsWith("'")){
            str = str.substring(1,str.length());
        }
        if (str.endsWith("\"")||str.endsWith("'")){
            str = str.substring(0,str.length()-1);
        }
        return str;
    }

    /**
     * divide rounds a non-terminating quotient such as 1/3 to 34 digits (DECIMAL128); a zero
     * divisor throws ArithmeticException, and render then writes nothing.
     */
    private BigDecimal cal(BigDecimal n1,String symbol,BigDecimal n2){
        if("*".equals(symbol)){
            return n1.multiply(n2);
        }

        if("/".equals(symbol)){
            return n1.divide(n2, MathContext.DECIMAL128);
        }

        if("+".equals(symbol)){
            return n1.add(n2);
        }

        if("-".equals(symbol)){
            return n1.subtract(n2);
        }
        // Any symbol other than the four operators returns n1 unchanged.
        return n1;
    }

    private boolean checkSymbol(String symbol){
        // The empty check must come first, because indexOf of an empty string returns 0 and would
        // pass.
        if(StringUtils.isEmpty(symbol)){
            return false;
        }

        if(SYMBOL.indexOf(symbol) == -1){
            return false;
        }

        return true;
    }

    /**
     * Builds a prefix holding the template name, line, column and the directive's source text;
     * callers append the specific error after it.
     */
    private StringBuilder getDetailLog( Node node){
        StringBuilder detailLog = new StringBuilder();
        detailLog.append( ResManager.loadKDString("文件 ","Calculate_2", "taxc-tsate-mservice", new Object[0]) )
                .append(node.getTemplateName()).append( ResManager.loadKDString(" 行号","Calculate_3", "taxc-tsate-mservice", new Object[0]) ).append(node.getLine())
                .append( ResManager.loadKDString(" 列号","Calculate_4", "taxc-tsate-mservice", new Object[0]) ).append(node.getColumn())
                .append( ResManager.loadKDString(" 字符串","Calculate_7", "taxc-tsate-mservice", new Object[0]) ).append(node.literal()).append("\n");
        return detailLog;
    }
}
