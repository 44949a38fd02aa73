/*
 * Describes one measuring method as an immutable value: number, name, range text, a double
 * citation factor, citation form and unit, all final and set once by the constructor. Its toString
 * labels the output "Method{" rather than with the class name.
 */
package de.nordezo.lovibond.object;

public class NfcMethod {

    public final String methodNo;
    public final String methodName;
    public final String methodRange;
    public final double citationFactor;
    public final String citationForm;
    public final String unit;

    public NfcMethod(String methodNo, String methodName, String methodRange, double citationFactor, String citationForm, String unit) {
        this.methodNo = methodNo;
        this.methodName = methodName;
        this.methodRange = methodRange;
        this.citationFactor = citationFactor;
        this.citationForm = citationForm;
        this.unit = unit;
    }

    @Override
    public String toString() {
        return "Method{" +
                "methodNo='" + methodNo + '\'' +
                ", methodName='" + methodName + '\'' +
                ", methodRange='" + methodRange + '\'' +
                ", citationFactor=" + citationFactor +
                ", citationForm='" + citationForm + '\'' +
                ", unit='" + unit + '\'' +
                '}';
    }
}
