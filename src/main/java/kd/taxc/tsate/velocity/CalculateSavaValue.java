/*
 * Velocity line directive #calValue. It applies the same arithmetic as #cal in three forms. With
 * two arguments, operator and operand share one quoted literal. With three, the operator literal
 * and an operand evaluated from the context are separate, and the result is written to the output.
 * With four, the result goes into the reference given as the last argument and nothing is written.
 * render parses the first value, picks the operator and operand by argument count, validates the
 * operator with checkSymbol and computes with cal, then writes or stores the result. A wrong
 * argument count or operator throws KDBizException. A null first or third value ends quietly; an
 * unparsable number or a zero divisor returns false.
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
import org.apache.velocity.runtime.parser.node.ASTReference;
import org.apache.velocity.runtime.parser.node.Node;

/**
 * @description: 自定义计算velocity指令，格式= #calValue($value,"*1.2") , #calValue($value,"*","1.2"), #calValue($value,"*",$num)
 */
public class CalculateSavaValue extends Directive {

    Log logger = LogFactory.getLog(CalculateSavaValue.class);

    private static final String SYMBOL = "+-*/";

    @Override
    public String getName() {
        return "calValue";
    }

    @Override
    public int getType() {
        return LINE;
    }

    @Override
    public boolean render(InternalContextAdapter internalContextAdapter, Writer writer, Node node) throws IOException, ResourceNotFoundException, ParseErrorException, MethodInvocationException {

        int size = node.jjtGetNumChildren();
        // Two, three and four arguments are the forms listed in the description above. Any other
        // count stops rendering with an exception.
        if(size != 2 && size != 3 && size != 4 ){
            StringBuilder detailLog = getDetailLog(node);
            detailLog.append( ResManager.loadKDString( " velocity错误：cal指令参数数量有误，实际数量","CalculateSavaValue_0","taxc-tsate-mservice", new Object[0]) ).append(size);
            logger.error(detailLog.toString());
            throw new KDBizException(detailLog.toString());
        }

        Node child0 = node.jjtGetChild(0);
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

        String symbol;
        String numbers;

        // The second argument is always read as source text. It holds operator plus number when
        // there are two arguments, and only the operator otherwise.
        String calStr = node.jjtGetChild(1).literal();

        // Two-argument form: a literal "-5" splits into symbol "-" and numbers "5", so a value of
        // 20 gives 15.
        if(size == 2){
            calStr = removeQuotationMark(calStr);
            symbol = calStr.substring(0,1);
            numbers = calStr.substring(1);
        }else{
            // In the three- and four-argument forms the whole stripped literal must be the
            // operator. A literal such as "*1" is not found in SYMBOL and is rejected by
            // checkSymbol.
            symbol = removeQuotationMark(calStr);

            // Unlike the operator, the third argument is evaluated, so it can be a literal "1.2"
            // or a reference such as $num. A null result ends rendering with no output and no
            // assignment.
            Object secondNumber = node.jjtGetChild(2).value(internalContextAdapter);
            if(secondNumber == null){
                return true;
            }

            numbers = secondNumber.toString();
        }

        if(!checkSymbol(symbol)){
            StringBuilder detailLog = getDetailLog(node);
            detailLog.append( ResManager.loadKDString( " velocity错误：cal指令参数运算符号不符合规则，只能属于+-*/","CalculateSavaValue_1","taxc-tsate-mservice", new Object[0]) ).append(size);
            logger.error(detailLog.toString());
            throw new KDBizException(detailLog.toString());
        }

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

        // Two and three arguments write the result into the output; the four-argument form writes
        // nothing and only assigns.
        if(size <= 3){
            writer.write(result.toPlainString());
        }else{ //将保存在node.jjtGetChild(3) 节点上 ,context.put的方式不会回填
            Node ref = node.jjtGetChild(size-1);
            // Only a reference node can receive the value. For any other kind of fourth argument
            // the computed result is discarded with no error.
            if(ref instanceof ASTReference){ // ${xxx}
                ASTReference refNode = (ASTReference) ref;
                if(StringUtils.isNotEmpty(result.toPlainString())){
                    // The value is stored as its plain string form, for example "12.0", not as a
                    // BigDecimal.
                    refNode.setValue(internalContextAdapter, result.toPlainString());
                }else{
                    refNode.setValue(internalContextAdapter, "");
                }
            }
        }

        return true;
    }

    private String removeQuotationMark(String str){
        // Strips at most one leading and one trailing quote mark of either kind; the two ends are
        // checked separately.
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
     * divisor throws ArithmeticException, and render then writes and sets nothing.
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
        // Checked first because indexOf of an empty string returns 0 and would otherwise pass as a
        // valid operator.
        if(StringUtils.isEmpty(symbol)){
            return false;
        }

        if(SYMBOL.indexOf(symbol) == -1){
            return false;
        }

        return true;
    }

    /**
     * Builds a prefix holding the template name, line, column and the directive's source text; the
     * caller appends the specific message.
     */
    private StringBuilder getDetailLog( Node node){
        StringBuilder detailLog = new StringBuilder();
        detailLog.append( ResManager.loadKDString("文件 ","CalculateSavaValue_2", "taxc-tsate-mservice", new Object[0]) )
                .append(node.getTemplateName()).append( ResManager.loadKDString(" 行号","CalculateSavaValue_3", "taxc-tsate-mservice", new Object[0]) ).append(node.getLine())
                .append( ResManager.loadKDString(" 列号","CalculateSavaValue_4", "taxc-tsate-mservice", new Object[0]) ).append(node.getColumn())
                .append( ResManager.loadKDString(" 字符串","CalculateSavaValue_5", "taxc-tsate-mservice", new Object[0]) ).append(node.literal()).append("\n");
        return detailLog;
    }
}
