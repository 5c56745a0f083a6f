/*
 * Talks to a Modbus controller that runs a water heater and, depending on the model, a DG4 unit
 * and a ModbusJulabo unit. Each doUpdate reads an 11-register block from address 0 into
 * mDataBlock, reports any change in link status, and then passes one decoded snapshot of state,
 * status flags and temperatures to a single listener. The inner ModbusHeater, ModbusDG4 and
 * ModbusJulabo devices share that block: they read their values from it through extractDouble and
 * write set points directly to separate NVRAM registers. Most block values are hundredths, and
 * 0xFFFF means no value (NaN). In simulation no registers are read; triggerPolledDataEvent
 * synthesizes readings from the cached set points and stores the state and flags in a block of
 * empty registers.
 */
package org.renveno.hc;

import java.util.Arrays;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.ReadMode;
import org.renveno.ctrl.State;
import org.renveno.dev.misc.DG4;
import org.renveno.dev.modbus.mbDevWAGO;
import org.renveno.dev.modbus.mbIO;

public class hcModbusController extends mbDevWAGO {

    /**
     * Reading a static field of ModbusControllerState makes the JVM initialize that nested class
     * whenever this class is initialized, so all its state constants exist before any State lookup
     * in this file runs.
     */
    private static final Object dummy = ModbusControllerState.MODBUS_INITIALIZING;
    /**
     * DATA_BLOCK_SIZE covers the read-block indices 0 to 10 below. The constants from
     * STATE_SETPOINT_INDEX on are addresses for individual register writes and reads, not indices
     * into mDataBlock.
     */
    private static final int DATA_BLOCK_SIZE = 11;
    private static final int STATE_INDEX = 0;
    private static final int STATUS_FLAGS_1_INDEX = 1;
    private static final int STATUS_FLAGS_2_INDEX = 2;
    private static final int JULABO_BATH_INDEX = 3;
    private static final int JULABO_READ_SETPOINT_INDEX = 4;
    private static final int DG4_TEMP_SETPOINT_INDEX = 5;
    private static final int DG4_RH_SETPOINT_INDEX = 6;
    private static final int DG4_DEW_POINT_TEMP_INDEX = 7;
    private static final int DG4_RH_INDEX = 8;
    private static final int DG4_SAMPLE_TEMP_INDEX = 9;
    private static final int HEATER_WATER_TEMP_INDEX = 10;
    private static final int STATE_SETPOINT_INDEX = 0;
    private static final int WATER_TEMP_SETPOINT_INDEX = 0;
    /**
     * The PID configuration takes PIDConfig.SIZE_INT_ARRAY (six) consecutive registers starting
     * here, so 1 to 6, just below JULABO_SETPOINT_INDEX.
     */
    private static final int PID_CONFIG_INDEX = 1;
    private static final int JULABO_SETPOINT_INDEX = 7;
    private static final int JULABO_ON_OFF_INDEX = 8;
    /**
     * First of three DG4 words. It is a selector (1 when setRH writes, 0 when setDewPointTemp
     * writes), followed by the temperature and humidity set points, which line up with
     * DG4_TEMP_SETPOINT and DG4_RH_SETPOINT.
     */
    private static final int DG4_SET_RH_OR_TEMP = 9;
    private static final int DG4_TEMP_SETPOINT = 10;
    private static final int DG4_RH_SETPOINT = 11;
    private static final int WATER_TEMP_READ_INDEX = 1;

    // Modbus controller states
    public static class ModbusControllerState extends State {

        /**
         * Each id is the number in the state register: setState writes it and extractState maps it
         * back, so MODBUS_FORCE_ON travels as 4. Only MODBUS_RUNNING has NORMAL level,
         * MODBUS_ERROR has ERROR and the rest have ALARM.
         */
        public static final ModbusControllerState UNKNOWN = new ModbusControllerState("Unknown", -1, StateLevel.ALARM);
        public static final ModbusControllerState MODBUS_INITIALIZING = new ModbusControllerState("Initializing", 1, StateLevel.ALARM);
        public static final ModbusControllerState MODBUS_HEATING = new ModbusControllerState("Heating", 2, StateLevel.ALARM);
        public static final ModbusControllerState MODBUS_RUNNING = new ModbusControllerState("Running", 3, StateLevel.NORMAL);
        public static final ModbusControllerState MODBUS_FORCE_ON = new ModbusControllerState("Force On", 4, StateLevel.ALARM);
        public static final ModbusControllerState MODBUS_FORCE_OFF = new ModbusControllerState("Force Off", 5, StateLevel.ALARM);
        public static final ModbusControllerState MODBUS_ERROR = new ModbusControllerState("Error", 6, StateLevel.ERROR);
        public static final ModbusControllerState MODBUS_CHANGING_TEMP = new ModbusControllerState("Changing Temperature", 7, StateLevel.ALARM);

        private ModbusControllerState(String desc, int id, StateLevel level) {
            super(desc, id, level);
        }

        /**
         * Looks the name up through State.getState and casts the result, so a name that resolves
         * to a State of another class throws ClassCastException.
         */
        public static ModbusControllerState fromString(String name) {
            return (ModbusControllerState) getState(name);
        }
    }

    // Private members
    private ModbusHeater mHeater = null;
    /**
     * mDG4 and mJulabo stay null for models without that unit, and their getters return that null;
     * only mHeater is always created.
     */
    private ModbusDG4 mDG4 = null;
    private ModbusJulabo mJulabo = null;
    private hcConfig.DeviceModel mModel; // Depends on model

    /**
     * Relies on the declaration order of hcConfig.DeviceModel: HC1m and every model declared after
     * it count as having a DG4, so reordering the enum changes which units exist.
     */
    private boolean hasDG4() {
        return mModel.ordinal() >= hcConfig.DeviceModel.HC1m.ordinal();
    }

    private boolean hasJulabo() {
        return mModel.ordinal() >= hcConfig.DeviceModel.HC2.ordinal();
    }

    // Constructor
    public hcModbusController(String ip, hcConfig.DeviceModel model) {
        super("Modbus Controller", ip);
        mHeater = new ModbusHeater();
        // Assigned before the hasDG4 and hasJulabo checks below, which dereference mModel; a null
        // model throws NullPointerException at the first check.
        mModel = model;
        if (hasDG4()) {
            mDG4 = new ModbusDG4();
        }
        if (hasJulabo()) {
            mJulabo = new ModbusJulabo();
        }
    }

    // Getters
    public ModbusHeater getHeater() {
        return mHeater;
    }

    public ModbusDG4 getDG4() {
        return mDG4;
    }

    public ModbusJulabo getJulabo() {
        return mJulabo;
    }

    // Event Notification support
    public static interface ModbusControllerListener {

        /**
         * Called at the end of every doUpdate, including after a failed poll. In the values passed
         * by triggerPolledDataEvent, dg4_temp_read is the dew-point reading, dg4_rt_read is the
         * sample temperature, and status_flags holds flag word 1 in its low 16 bits.
         */
        void onModbusControllerPolledData(
                State state,
                long status_flags,
                double dg4_temp_sp, double dg4_temp_read, double dg4_rh_sp, double dg4_rh_read, double dg4_rt_read,
                double julabo_temp_bath, double julabo_setpoint_bath,
                double heater_water_temp);

        /**
         * Receives the new link status each time a poll's success or failure differs from the
         * previous one.
         */
        void onModbusControllerOnlineChanged(boolean online);
    }
    /**
     * There is at most one listener; setListener replaces it, and null stops all notifications.
     */
    ModbusControllerListener mListener = null;

    public void setListener(ModbusControllerListener listener) {
        mListener = listener;
    }

    // State issues
    @Override
    public State getState() {
        // A base state that is not idle takes precedence. Only when idle is the state decoded from
        // the last polled block.
        State st = super.getState();
        if (!st.isIdle()) {
            return st;
        }
        return extractState();
    }

    public void setState(ModbusControllerState value) throws BaseException {
        State st = super.getState();
        // Rejects the change while the base device is not idle, before any register is written.
        st.assertIdle();

        // A custom state is sent by writing its id to the state register, for instance 5 for
        // MODBUS_FORCE_OFF. getState reflects it only after the next poll refreshes the block.
        if (value.isCustom()) {
            assertConnected();

            int reg = value.getID();
            mbIO.mbMem mo = new mbIO.mbMem(this, STATE_SETPOINT_INDEX);
            mo.write(reg);
        } else {
            super.setState(value);
        }
    }

    // Device implementation
    private int[] mDataBlock = null;

    /**
     * Starts true, so a successful first poll raises no online event and a failed one raises
     * onModbusControllerOnlineChanged(false).
     */
    private boolean mCommunicationOK = true;

    /**
     * Register value meaning no reading: extractDouble turns it into NaN, and putDouble stores NaN
     * as this value.
     */
    private static final int EMPTY_REGISTER = 0xFFFF;

    /**
     * A DeviceException from the read is absorbed and recorded as a null block, so getters see no
     * data and the listener is told. ThreadInterruptedException propagates to the caller instead.
     * The polled-data event follows every cycle, after any online event.
     */
    protected void doUpdate() throws Device.DeviceException, ThreadInterruptedException {
        try {
            this.readDataBlock();
        } catch (Device.DeviceException ex) {
            mDataBlock = null;
        }
        boolean data_block_available = mDataBlock != null;
        if (data_block_available != mCommunicationOK) {
            mCommunicationOK = data_block_available;
            if (mListener != null) {
                mListener.onModbusControllerOnlineChanged(mCommunicationOK);
            }
        }

        triggerPolledDataEvent();
    }

    private void readDataBlock() throws Device.DeviceException, ThreadInterruptedException {
        assertConnected();
         // In simulation values are synthesized in triggerPolledDataEvent, which stores the state
         // and flags in a block of empty registers; a null block would read as a lost connection.
         if (isSimulated()) {
            if (mDataBlock == null) {
                mDataBlock = new int[DATA_BLOCK_SIZE];
                Arrays.fill(mDataBlock, EMPTY_REGISTER);
            }
            return;
        }
        int[] block = null;
        // Reads DATA_BLOCK_SIZE registers from address 0. A null or short result is rejected, so
        // every fixed index below 11 is valid in the stored block.
        mbIO.mbMMemRO mmr = new mbIO.mbMMemRO(this, 0x00);
        if (!isSimulated()) {
            block = mmr.read(DATA_BLOCK_SIZE);
            if (block == null || block.length < DATA_BLOCK_SIZE) {
                throw new Device.DeviceException(this, "Invalid data block");
            }
        }
        // Replaced only after the check, so a rejected read does not touch mDataBlock here;
        // doUpdate then sets it to null.
        mDataBlock = block;

        // On HC1 the water temperature comes from a separate analog input and overwrites slot
        // HEATER_WATER_TEMP_INDEX. It must run after mDataBlock is assigned, because putDouble
        // ignores a null block.
        if (mModel == hcConfig.DeviceModel.HC1) {
            try {
            this.getHeater().readWaterTemp();
            } catch(Exception ex) {
            // Any failure, including a rejected analog value, becomes a DeviceException. doUpdate
            // then drops the whole block, so on HC1 a bad water-temperature read takes every
            // reading offline, not only this one.
            throw new Device.DeviceException(this, "Error reading water temperature", ex);
            }
        }
    }

    /**
     * Default scale of 100: raw 2534 reads as 25.34.
     */
    private double extractDouble(int index) {
        return extractDouble(index, 100.0);
    }

    /**
     * Returns NaN when no block was polled or the register holds EMPTY_REGISTER. Otherwise it
     * divides by factor, so raw 325 with factor 10 gives 32.5.
     */
    private double extractDouble(int index, double factor) {
        if (mDataBlock == null) {
            return Double.NaN;
        }
        if (mDataBlock[index] == EMPTY_REGISTER) {
            return Double.NaN;
        }
        return mDataBlock[index] / factor;
    }

    private void putDouble(double value, int index) {
        putDouble(value, index, 100.0);
    }

    /**
     * NaN is stored as EMPTY_REGISTER, so extractDouble returns NaN for it again. Other values are
     * scaled by factor, so the pair round-trips to the register's precision.
     */
    private void putDouble(double value, int index, double factor) {
        if (mDataBlock == null) {
            return;
        }
        if (Double.isNaN(value)) {
            mDataBlock[index] = EMPTY_REGISTER;
            return;
        }
        // Rounded: an HC1 reading of 32.3 gives 3230, not 3229.
        mDataBlock[index] = (int) Math.round(value * factor);
    }

    /**
     * Without a block the state is State.UNKNOWN. Otherwise the raw id in register 0 is resolved
     * through State.getState, so a poll that read 3 yields the state registered with id 3.
     */
    private State extractState() {
        if (mDataBlock == null) {
            return State.UNKNOWN;
        }
        return State.getState(mDataBlock[STATE_INDEX]);
    }

    /**
     * Returns -1 with no block. Otherwise word 2 supplies bits 16 and up and word 1 the low bits:
     * word 1 = 0x0004 and word 2 = 0x0001 give 0x10004, which is JULABO_CIRCULATOR_ON plus
     * ALARM_HEATER_TEMPERATURE.
     */
    private long extractStatusFlags() {
        if (mDataBlock == null) {
            return -1;
        }
        int status_flags_1 = mDataBlock[STATUS_FLAGS_1_INDEX];
        int status_flags_2 = mDataBlock[STATUS_FLAGS_2_INDEX];
        return (status_flags_2 << 16) | status_flags_1;
    }

    /**
     * Gathers one snapshot of all readings for the listener. Exceptions are logged and never leave
     * the polling cycle. With no block and not simulated, every reading stays NaN, the state
     * UNKNOWN and the flags 0.
     */
    private void triggerPolledDataEvent() 
    {
        try {
            double dg4_temp_sp = Double.NaN;
            double dg4_temp_read = Double.NaN;
            double dg4_rh_sp = Double.NaN;
            double dg4_rh_read = Double.NaN;
            double dg4_rt_read = Double.NaN;
            double julabo_temp_bath = Double.NaN;
            double julabo_setpoint_bath = Double.NaN;
            double heater_water_temp = Double.NaN;
            State state = State.UNKNOWN;
            long status_flags = 0;
            if (this.isSimulated()) {
                // The simulated water temperature is the heater's cached set point plus up to 0.05
                // of noise; while that set point is NaN, the reading stays NaN.
                if (this.getHeater() != null) {
                    heater_water_temp = this.getHeater().mWaterTempSetpoint;
                }
                if (!Double.isNaN(heater_water_temp)) {
                    heater_water_temp += (Math.random() * 0.05);
                }
                ModbusControllerState st = ModbusControllerState.MODBUS_RUNNING;
                // HC1 simulates only the heater. Every other model also gets DG4 readings built
                // from getDG4()'s set points.
                if (mModel != hcConfig.DeviceModel.HC1) {
                    double[] rnd;
                    if (getJulabo()!= null) {
                       // rnd holds the simulated dew-point temperature, humidity and sample
                       // temperature in slots 0, 1 and 2, as their use below shows. The third
                       // argument is the ModbusJulabo set point, or 25.0 without one.
                       rnd = DG4.SimulatedData.getSimulatedData(
                        this.getDG4().mSetpointRH,
                        this.getDG4().mSetpointTemp,
                        this.getJulabo().mSetpointTemp);                       
                        // Reports MODBUS_CHANGING_TEMP while the simulated sample temperature is
                        // more than 1.0 from the bath set point: a set point of 30.0 and an rnd[2]
                        // of 28.5 differ by 1.5. A NaN set point never triggers it.
                        if (!Double.isNaN(this.getJulabo().mSetpointTemp)
                            &&  Math.abs(rnd[2] - this.getJulabo().mSetpointTemp) > 1.0) {
                            st = ModbusControllerState.MODBUS_CHANGING_TEMP;
                        }
                       julabo_setpoint_bath = this.getJulabo().mSetpointTemp;
                    } else {
                       rnd = DG4.SimulatedData.getSimulatedData(
                            this.getDG4().mSetpointRH,
                            this.getDG4().mSetpointTemp,
                            25.0 // Room temperature
                        );
                    }
                    // The circulator bit is set for every non-HC1 model in simulation, with or
                    // without a ModbusJulabo, and the bath reading is the sample temperature plus
                    // 0.3.
                    status_flags = JULABO_CIRCULATOR_ON;
                    dg4_temp_sp = this.getDG4().mSetpointTemp;
                    dg4_temp_read = rnd[0];
                    dg4_rh_sp = this.getDG4().mSetpointRH;
                    dg4_rh_read = rnd[1];
                    dg4_rt_read = rnd[2];
                    julabo_temp_bath = rnd[2] + 0.3;
                }
                state = st;
                // Only the state and the flag words are written back, so getState and
                // getStatusFlags see the simulated values. The synthesized temperatures reach only
                // the listener, and the extract-based getters still read empty registers.
                mDataBlock[STATE_INDEX] = st.getID();
                mDataBlock[STATUS_FLAGS_1_INDEX] = (int) status_flags;
                mDataBlock[STATUS_FLAGS_2_INDEX] = 0;
            } else {
                // Without a block, every value keeps its NaN, UNKNOWN or 0 default. HC1 reports
                // only the heater temperature, state and flags.
                if (mDataBlock != null) {
                    heater_water_temp = this.extractDouble(HEATER_WATER_TEMP_INDEX);
                    state = this.extractState();
                    status_flags = this.extractStatusFlags();
                    if (mModel != hcConfig.DeviceModel.HC1) {
                        dg4_temp_sp = this.extractDouble(DG4_TEMP_SETPOINT_INDEX);
                        // dg4_temp_read is taken from the dew-point register, not the sample
                        // temperature, which goes to dg4_rt_read.
                        dg4_temp_read = this.extractDouble(DG4_DEW_POINT_TEMP_INDEX);
                        dg4_rh_sp = this.extractDouble(DG4_RH_SETPOINT_INDEX);
                        dg4_rh_read = this.extractDouble(DG4_RH_INDEX);
                        dg4_rt_read = this.extractDouble(DG4_SAMPLE_TEMP_INDEX);
                        julabo_temp_bath = this.extractDouble(JULABO_BATH_INDEX);
                        julabo_setpoint_bath = this.extractDouble(JULABO_READ_SETPOINT_INDEX);
                    }
                }
            }
            if (mListener != null) {
                mListener.onModbusControllerPolledData(
                    state, status_flags,
                    dg4_temp_sp, dg4_temp_read, dg4_rh_sp, dg4_rh_read, dg4_rt_read,
                    julabo_temp_bath, julabo_setpoint_bath,
                    heater_water_temp);
            }
        } catch (Exception ex) {
            this.log(ex);
        }
    }

    // PID config   
    public static class PIDConfig {

        /**
         * The first four values are sent in hundredths and the scale limits in tenths, so each
         * survives a register round trip only to that precision.
         */
        double p_par;
        double i_par;
        double d_par;
        double offset;
        double scale_min;
        double scale_max;
        /**
         * Length of the toIntArray result, and the number of PID registers ModbusHeater reads and
         * writes.
         */
        public static final int SIZE_INT_ARRAY = 6;

        public PIDConfig(double p_par, double i_par, double d_par, double offset, double scale_min, double scale_max) {
            this.p_par = p_par;
            this.i_par = i_par;
            this.d_par = d_par;
            this.offset = offset;
            this.scale_min = scale_min;
            this.scale_max = scale_max;
        }

        private PIDConfig() {
        }

        public int[] toIntArray() {
            int[] ret = new int[SIZE_INT_ARRAY];
            // Rounded, so floating-point error cannot lose a step: 0.29 * 100 is
            // 28.999999999999996 and becomes 29.
            ret[0] = (int) Math.round(p_par * 100);
            ret[1] = (int) Math.round(i_par * 100);
            ret[2] = (int) Math.round(d_par * 100);
            ret[3] = (int) Math.round(offset * 100);
            // Scale limits keep one decimal only: 40.04 becomes 400, which reads back as 40.0.
            ret[4] = (int) Math.round(scale_min * 10);
            ret[5] = (int) Math.round(scale_max * 10);
            return ret;
        }

        /**
         * Inverse of toIntArray: 150 gives p_par 1.5 and 405 gives scale_min 40.5. Returns null
         * instead of throwing when arr is null or shorter than six; extra entries are ignored.
         */
        public static PIDConfig fromIntArray(int[] arr) {
            try {
                PIDConfig ret = new PIDConfig();
                ret.p_par = arr[0] / 100.0;
                ret.i_par = arr[1] / 100.0;
                ret.d_par = arr[2] / 100.0;
                ret.offset = arr[3] / 100.0;
                ret.scale_min = arr[4] / 10.0;
                ret.scale_max = arr[5] / 10.0;
                return ret;
            } catch (Exception ex) {
                return null;
            }
        }

        /**
         * Reads six values separated by single spaces, in field order, as toString writes them. A
         * null string, fewer than six tokens, doubled spaces (which yield empty tokens) or an
         * unparsable number give null; tokens past the sixth are ignored.
         */
        public static PIDConfig fromString(String str) {
            try {
                PIDConfig ret = new PIDConfig();
                String[] tokens = str.split(" ");
                ret.p_par = Double.parseDouble(tokens[0]);
                ret.i_par = Double.parseDouble(tokens[1]);
                ret.d_par = Double.parseDouble(tokens[2]);
                ret.offset = Double.parseDouble(tokens[3]);
                ret.scale_min = Double.parseDouble(tokens[4]);
                ret.scale_max = Double.parseDouble(tokens[5]);
                return ret;
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        public String toString() {
            // Two decimals per value, formatted with the default locale; fromString reads them
            // back with Double.parseDouble, which accepts a dot as decimal separator.
            return String.format("%1.2f %1.2f %1.2f %1.2f %1.2f %1.2f", p_par, i_par, d_par, offset, scale_min, scale_max);
        }
    }

    public class ModbusDG4 extends Device {

        /**
         * Accepted ranges include both ends; 99.99 keeps the value scaled by 100 at 9999 or below.
         */
        private static final double RH_MIN_VALUE = 0.0;
        private static final double RH_MAX_VALUE = 99.99;
        private static final double TEMP_MIN_VALUE = 0.0;
        private static final double TEMP_MAX_VALUE = 99.99;
        public ModbusDG4() {
            super("DG4", hcModbusController.this);
        }

        /**
         * Last set points written through this object; after each write the other one is NaN.
         * Simulation uses them as inputs, while the polled getters do not read them.
         */
        protected double mSetpointTemp = Double.NaN;
        protected double mSetpointRH = Double.NaN;
 
        /**
         * Rejects out-of-range input before touching the device. Writes selector 1, a zero
         * temperature word and the humidity in hundredths as one three-word write, so 45.5 becomes
         * {1, 0, 4550}.
         */
        void setRH(double rh) throws BaseException {
            hcModbusController.this.assertConnected();
            if ((rh > RH_MAX_VALUE) || ((rh < RH_MIN_VALUE))) {
                throw new BaseException("Relative humidity range is " + RH_MIN_VALUE + " to " + RH_MAX_VALUE);
            }
            // Rounded: 64.1 * 100 is 6409.999... and is written as 6410.
            int reg = (int) Math.round(rh * 100);
            mbIO.mbMNVRAM mnvram = new mbIO.mbMNVRAM(hcModbusController.this, DG4_SET_RH_OR_TEMP);
            int[] buf = {1, 0, reg};
            mnvram.write(buf);
            mSetpointRH = rh;
            // The selector makes the other set point void, as on the device.
            mSetpointTemp = Double.NaN;
         }
       
        /**
         * Counterpart of setRH: selector 0 and the temperature in hundredths in the second word,
         * so 12.25 writes {0, 1225, 0}; the humidity set point is then cleared locally.
         */
        void setDewPointTemp(double temp) throws BaseException {
            hcModbusController.this.assertConnected();
            if ((temp > TEMP_MAX_VALUE) || ((temp < TEMP_MIN_VALUE))) {
                throw new BaseException("Temperature range is " + TEMP_MIN_VALUE + " to " + TEMP_MAX_VALUE);
            }
            int reg = (int) Math.round(temp * 100);
            mbIO.mbMNVRAM mnvram = new mbIO.mbMNVRAM(hcModbusController.this, DG4_SET_RH_OR_TEMP);
            int[] buf = {0, reg, 0};
            mnvram.write(buf);
            mSetpointTemp = temp;
            mSetpointRH = Double.NaN;
        }

        /**
         * This getter and the following ones require the device to be online and then read the
         * last polled block. Values can be one poll old and are NaN for empty registers.
         */
        public double getTempSetpoint() throws BaseException {
            this.assertOnline();           
            return hcModbusController.this.extractDouble(DG4_TEMP_SETPOINT_INDEX);
        }

        public double getRHSetpoint() throws BaseException {
            this.assertOnline();           
            return hcModbusController.this.extractDouble(DG4_RH_SETPOINT_INDEX);
        }

        public double getDewPointTemp() throws BaseException {
            this.assertOnline();           
            return hcModbusController.this.extractDouble(DG4_DEW_POINT_TEMP_INDEX);
        }

        public double getRH() throws BaseException {
             this.assertOnline();           
            return hcModbusController.this.extractDouble(DG4_RH_INDEX);
        }

        public double getSampleTemp() throws BaseException {
            this.assertOnline();           
            return hcModbusController.this.extractDouble(DG4_SAMPLE_TEMP_INDEX);
        }

        /**
         * Ignores mode and returns the humidity reading.
         */
        public double getValue(ReadMode mode) throws BaseException {
            return getRH();
        }
    }
    
    public class ModbusJulabo extends Device {
        private static final double MIN_VALUE = 0.0;
        private static final double MAX_VALUE = 99.99;
        public ModbusJulabo() {
           super("Julabo", hcModbusController.this);
        }
        protected double mSetpointTemp = Double.NaN;
        
        /**
         * Accepts 0 to 99.99 inclusive, writes the set point in hundredths (25.5 as 2550) and
         * caches it for simulation.
         */
        public void setTemperature(double value) throws BaseException {
            hcModbusController.this.assertConnected();
            if ((value > MAX_VALUE) || ((value < MIN_VALUE))) {
                throw new BaseException("Temperature range is " + MIN_VALUE + " to " + MAX_VALUE);
            }           
            int reg = (int) Math.round(value * 100);
            mbIO.mbNVRAM nr = new mbIO.mbNVRAM(hcModbusController.this, JULABO_SETPOINT_INDEX);
            nr.write(reg);
            mSetpointTemp = value;
        }
        
        public double getBathTemperature() throws BaseException {
            // In simulation, the first call sets the cached set point to 30.0 when none was given,
            // which the simulated polling then also uses. The result adds up to 0.2 of noise.
            if (isSimulated()) {
                if (Double.isNaN(mSetpointTemp)) {
                   mSetpointTemp = 30.0;
                }
                return mSetpointTemp + Math.random() * 0.2; 
            }
             this.assertOnline();           
            return hcModbusController.this.extractDouble(JULABO_BATH_INDEX);
        }
        
        /**
         * Writes 1 to switch on and 0 to switch off. The resulting state comes back only through
         * the status flags of a later poll.
         */
        public void setCirculatorState(boolean state) throws DeviceException, ThreadInterruptedException {
            hcModbusController.this.assertConnected();
            mbIO.mbNVRAM nr = new mbIO.mbNVRAM(hcModbusController.this, JULABO_ON_OFF_INDEX);
            nr.write(state ? 1 : 0);
        }

        public double getSetpoint() throws BaseException {
            this.assertOnline();           
            return hcModbusController.this.extractDouble(JULABO_READ_SETPOINT_INDEX);
        }

        /**
         * Decoded from bit 2 of the polled flags, so the controller must be online.
         */
        public boolean getCirculatorState() throws BaseException {
            return hcModbusController.getCirculatorState(hcModbusController.this.getStatusFlags());
        }

        /**
         * use_cache is not used.
         */
        public double getValue(boolean use_cache) throws BaseException {
            return getBathTemperature();
        }
    }

    /**
     * Static, so shared by every controller instance: setWaterTemp on any of them changes the
     * value that a simulated heater with no cached set point starts from.
     */
    protected static double mSimulatedWaterTempSetpoint = 38.0;

    public class ModbusHeater extends Device {
        
        private static final double MIN_VALUE = 20.0;
        private static final double MAX_VALUE = 40.0;

        public ModbusHeater() {
            super("Heater", hcModbusController.this);
        }

        protected double mWaterTempSetpoint = Double.NaN;

        /**
         * Accepts 20 to 40 inclusive. HC1 registers hold tenths and other models hundredths, so
         * 32.5 is written as 325 on HC1 and 3250 otherwise. After the write the value is cached
         * locally and in mSimulatedWaterTempSetpoint.
         */
        public void setWaterTemp(double value) throws BaseException {
            hcModbusController.this.assertConnected();
            if ((value > MAX_VALUE) || ((value < MIN_VALUE))) {
                throw new BaseException("Temperature range is " + MIN_VALUE + " to " + MAX_VALUE);
            }
            int reg;
            reg = (int) Math.round(value * 100);
            if (hcModbusController.this.mModel == hcConfig.DeviceModel.HC1) {
                reg = (int) Math.round(value * 10);
            }
            mbIO.mbNVRAM nr = new mbIO.mbNVRAM(hcModbusController.this, WATER_TEMP_SETPOINT_INDEX);
            nr.write(reg);
            mWaterTempSetpoint = value;
            mSimulatedWaterTempSetpoint = value;
        }

        /**
         * Reads the register only while nothing is cached; afterwards it returns the cache, so a
         * set point changed on the device by other means is not seen. Scaling mirrors
         * setWaterTemp: HC1 raw 325 gives 32.5.
         */
        public double getWaterTempSetpoint() throws BaseException {
            if (Double.isNaN(mWaterTempSetpoint)) {
                if (isSimulated()) {
                    mWaterTempSetpoint = mSimulatedWaterTempSetpoint;
                } else {       
                    hcModbusController.this.assertConnected();
                    mbIO.mbNVRAM nr = new mbIO.mbNVRAM(hcModbusController.this, WATER_TEMP_SETPOINT_INDEX);
                    int reg = nr.read();            
                    if (hcModbusController.this.mModel == hcConfig.DeviceModel.HC1) {
                        mWaterTempSetpoint = reg / 10.0;                    
                    } else {
                        mWaterTempSetpoint = reg / 100.0;
                    }
                }
            }
            return mWaterTempSetpoint;
        }

        /**
         * Acts on HC1 only. Raw readings are tenths, so 323 becomes 32.3, and a magnitude of 10000
         * or more is treated as an input error.
         */
        protected void readWaterTemp() throws BaseException {
            if (hcModbusController.this.mModel != hcConfig.DeviceModel.HC1) {
                return;
            }
            try {
                hcModbusController.this.assertConnected();
                mbIO.mbAI ai1 = new mbIO.mbAI(hcModbusController.this, WATER_TEMP_READ_INDEX);
                int reg = ai1.read();
                if (Math.abs(reg) >= 10000) {
                    throw new BaseException("Analog input in error");
                }
                double value = reg / 10.0;
                hcModbusController.this.putDouble(value, HEATER_WATER_TEMP_INDEX);
            } catch (BaseException ex) {
                // Leaves the slot empty before rethrowing; readDataBlock wraps the error, and
                // doUpdate then discards the block anyway.
                hcModbusController.this.putDouble(Double.NaN, HEATER_WATER_TEMP_INDEX);
                throw ex;
            }            
        }

        public double getWaterTemp() throws BaseException {
            // In simulation, a missing cached set point is set to 28.0 here. From then on
            // getWaterTempSetpoint also returns 28.0 instead of mSimulatedWaterTempSetpoint.
            if (isSimulated()) {
                if (Double.isNaN(mWaterTempSetpoint)) {
                    mWaterTempSetpoint = 28.0;
                }
                return mWaterTempSetpoint + Math.random() * 0.2;
            }
            this.assertOnline();
            return hcModbusController.this.extractDouble(HEATER_WATER_TEMP_INDEX);            
        }

        /**
         * Reads the six PID registers one by one from PID_CONFIG_INDEX. The array always has six
         * entries, so fromIntArray cannot return null here.
         */
        public PIDConfig getPIDConfig() throws BaseException {
            hcModbusController.this.assertConnected();
            int[] arr = new int[PIDConfig.SIZE_INT_ARRAY];
            for (int i = 0; i < arr.length; ++i) {
                mbIO.mbNVRAM nr = new mbIO.mbNVRAM(hcModbusController.this, PID_CONFIG_INDEX + i);
                arr[i] = nr.read();
            }
            return PIDConfig.fromIntArray(arr);
        }

        /**
         * Writes the six words one register at a time, so a failure part-way leaves the earlier
         * registers already changed. A null cfg throws NullPointerException before any write.
         */
        public void setPIDConfig(PIDConfig cfg) throws BaseException {
            hcModbusController.this.assertConnected();
            int[] arr = cfg.toIntArray();
            for (int i = 0; i < arr.length; ++i) {
                mbIO.mbNVRAM nr = new mbIO.mbNVRAM(hcModbusController.this, PID_CONFIG_INDEX + i);
                nr.write(arr[i]);
            }
        }

        /**
         * Tests bit 0 of the polled flags; requires the controller to be online.
         */
        public boolean isWaterLevelLow() throws BaseException {
            return hcModbusController.this.hasAlarm(ALARM_HEATER_WATER_LEVEL_LOW);
        }

        public double getValue(boolean use_cache) throws BaseException {
            return getWaterTemp();
        }
    }

    // Alarms 
    public static final long ALARMS_MASK = 0xFFFF0001L;
    /**
     * ALARMS_MASK (0xFFFF0001) covers bit 0 and bits 16 to 31. Every alarm below falls inside it,
     * while the status bits JULABO_CIRCULATOR_ON (bit 2) and DG4_RH_OR_DP (bit 7) do not.
     */
    public static final long ALARM_HEATER_WATER_LEVEL_LOW = 1 << 0;
    public static final long JULABO_CIRCULATOR_ON = (1 << 2);
    public static final long DG4_RH_OR_DP = (1 << 7);
    public static final long ALARM_HEATER_TEMPERATURE = 1 << 16;
    public static final long ALARM_HEATER_SENSOR = 1 << 17;
    public static final long ALARM_HEATER_RANGE = 1 << 18;
    public static final long ALARM_HEATER_TEMP_LOW = 1 << 22;
    public static final long ALARM_WATER_TEMPERATURE = 1 << 19;
    public static final long ALARM_WATER_SENSOR = 1 << 20;
    public static final long ALARM_WATER_RANGE = 1 << 21;
    public static final long ALARM_WATER_TEMP_NO_CHANGE = 1 << 23;
    public static final long ALARM_WATER_TEMP_LOW = 1 << 24;
    public static final long ALARM_JULABO_LEVEL_SENSOR = 1 << 25;
    public static final long ALARM_JULABO_INITIAL_LEVEL = 1 << 26;
    public static final long ALARM_JULABO_LEAK = 1 << 27;
    public static final long ALARM_JULABO_LEVEL_WARNING = 1 << 28;
    public static final long ALARM_JULABO_LEVEL_ERROR = 1 << 29;

    /**
     * The 15 alarm bits in one list, without the two status bits; each entry is a single bit.
     */
    public static final long ALARMS[] = new long[]{
        ALARM_HEATER_WATER_LEVEL_LOW,
        ALARM_HEATER_TEMPERATURE,
        ALARM_HEATER_SENSOR,
        ALARM_HEATER_RANGE,
        ALARM_HEATER_TEMP_LOW,
        ALARM_WATER_TEMPERATURE,
        ALARM_WATER_SENSOR,
        ALARM_WATER_RANGE,
        ALARM_WATER_TEMP_NO_CHANGE,
        ALARM_WATER_TEMP_LOW,
        ALARM_JULABO_LEVEL_SENSOR,
        ALARM_JULABO_INITIAL_LEVEL,
        ALARM_JULABO_LEAK,
        ALARM_JULABO_LEVEL_WARNING,
        ALARM_JULABO_LEVEL_ERROR
    };

    /**
     * True when any bit under ALARMS_MASK is set: flags 0x4 (circulator on only) give false, and
     * 0x10004 gives true.
     */
    public static boolean hasAnyAlarm(long flags) {
        return 0 != (flags & ALARMS_MASK);
    }

    /**
     * True if any bit of alarm_mask is set in flags, so a combined mask asks for any one of its
     * alarms.
     */
    public static boolean hasAlarm(long alarm_mask, long flags) {
        return 0 != (alarm_mask & flags);
    }

    public boolean hasAlarm(long alarm_mask) throws BaseException {
        return hasAlarm(alarm_mask, this.getStatusFlags());
    }


    /**
     * Checks online status first, then combines the two flag words of the last polled block.
     */
    public long getStatusFlags() throws BaseException {
        this.assertOnline();   
        return this.extractStatusFlags();
    }

    public static boolean getCirculatorState(long flags) {
        return ((flags & JULABO_CIRCULATOR_ON) != 0);
    }

    // For testing
    public static void main(String[] args) {
        // Manual run against the HC1 unit at args[0] (host[:port]). It changes the device state,
        // the water setpoint and the PID registers.
        try {
            hcModbusController modbus_controller = new hcModbusController(args[0], hcConfig.DeviceModel.HC1);
            modbus_controller.initialize();

            State hst = modbus_controller.getState();
            hst.toString();
            // Resolving id -1 must give ModbusControllerState.UNKNOWN; any other result aborts the
            // run.
            if (State.getState(-1) != ModbusControllerState.UNKNOWN) {
                throw new BaseException("???");
            }

            hst = State.getState("FORCE_OFF");
            // getState is State's static method reached through the subclass name, so both lines
            // perform the same lookup.
            hst = ModbusControllerState.getState("FORCE_OFF");
            // The cast selects the register write; the Device overload would leave the device not idle.
            modbus_controller.setState((ModbusControllerState) hst);

            PIDConfig cfg;

            cfg = modbus_controller.getHeater().getPIDConfig();
            double temp = modbus_controller.getHeater().getWaterTemp();
            // Sets the target one degree above the current reading. A result outside 20 to 40
            // throws and ends the run in the catch below.
            modbus_controller.getHeater().setWaterTemp(temp + 1);
            modbus_controller.getHeater().getWaterTempSetpoint();
            temp = modbus_controller.getHeater().getWaterTemp();
            
            State st = modbus_controller.getState();

            modbus_controller.setState(ModbusControllerState.MODBUS_FORCE_ON);
            st = modbus_controller.getState();

            modbus_controller.getStatusFlags();

            cfg = modbus_controller.getHeater().getPIDConfig();
            modbus_controller.getHeater().setPIDConfig(new PIDConfig(1.0, 2.0, 3.0, 4.0, 5.0, 6.0));
            cfg = modbus_controller.getHeater().getPIDConfig();

            System.out.println("OK");
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }
}
