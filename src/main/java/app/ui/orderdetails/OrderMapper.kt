package app.ui.orderdetails

import com.norneno.data.dto.history.Order
import com.norneno.data.ws.response.BranchDataResponse

object OrderMapper {

    /** Gives the order's lines that came without a picture the picture of the same item in today's menu. */
    fun map(branchData: BranchDataResponse, order: Order): Order {
        val foods = branchData.getItems().orEmpty()
        // Matches by parameterId, and with no match the picture becomes null. Lines that already
        // have a picture are untouched.
        order.cartOrder?.filter { it.imageUrl.isNullOrEmpty() }?.forEach { line ->
            line.imageUrl = foods.firstOrNull { food -> food.parameters?.any { it.parameterId == line.parameterId } == true }?.image
        }
        return order
    }
}
