# Steps the relative humidity set point and logs the drop size at each step.
# Arguments: rh_start rh_end step delay
#   rh_start  first RH (%) (-1: the current set point)
#   rh_end    last RH (%)
#   step      RH change per step (%)
#   delay     seconds to wait at each step
import math
import sys
import time

rh_start = float(sys.argv[1])
rh_end = float(sys.argv[2])
step = abs(float(sys.argv[3]))
if step == 0:
    raise ValueError("step must not be 0")
delay = float(sys.argv[4])

if rh_start < 0:
    rh_start = controller.getSetpointRH()
    if math.isnan(rh_start):
        rh_start = controller.getRH()
step = math.copysign(step, rh_end - rh_start)
rh = rh_start
while True:
    controller.setRH(rh)
    time.sleep(delay)
    try:
        controller.log("protocol.py", "RH=%s drop size=%s" % (rh, controller.getDropSize()))
    except:
        pass
    if rh == rh_end:
        break
    rh += step
    if (rh - rh_end) * step > -1e-6:
        rh = rh_end
