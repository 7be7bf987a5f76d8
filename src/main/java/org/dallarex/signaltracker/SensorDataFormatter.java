/*
 * Turns a sensor sample into a JSON string tagged with the trigger id given at construction. The
 * JSON formatter is picked by the sample's sensor type, its output gets a triggerID field, and a
 * JSONException makes the method return null.
 */
package org.dallarex.signaltracker;

import com.dallarex.dataformatter.DataFormatter;
import com.dallarex.dataformatter.json.JSONFormatter;
import com.dallarex.sensormanager.data.SensorData;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorDataFormatter extends DataFormatter
{
    int d_ID;
    
    public SensorDataFormatter(int a_ID)
    {
        d_ID = a_ID;
    }
    
    public String toString(SensorData a_data)
    {
        try
        {
            JSONFormatter formatter = getJSONFormatter(ApplicationContext.getContext(), a_data.getSensorType());
            JSONObject data = formatter.toJSON(a_data);
            data.put("triggerID", d_ID);

            if (data != null)
            {
                return data.toString();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }    
}
