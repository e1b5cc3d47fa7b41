package ru.sylalio.library.model.native_classes.recognition;

import android.support.annotation.NonNull;

/**
 * The raw Comparable means compareTo casts its argument. Comparing with anything other than an
 * AnnotationOCR throws ClassCastException.
 */
public class AnnotationOCR implements Comparable{

    private double square;
    private String description;


    public String getDescription(){
        if(description==null){
            description="";
        }
        return description;
    }

    public void setDescription(String description){
        this.description=description;
    }

    double getSquare(){
        return square;
    }

    public void setSquare(double square){
        this.square=square;
    }

    @Override
    public int compareTo(@NonNull Object o){
        // Sorts by square in descending order. For example, 50 against 20 gives a negative result, so
        // the larger one comes first.
        return Double.compare(((AnnotationOCR)o).getSquare(), square);
    }
}
